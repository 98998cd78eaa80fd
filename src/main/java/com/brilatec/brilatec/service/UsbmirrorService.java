/*
 * Extends the library's mirroring service to register a USB device filter, show a persistent
 * notification and react to mirroring lifecycle callbacks. When mirroring starts successfully, it
 * launches the overlay-permission activity. If the session is invalidated, it marks an
 * interruption and relaunches StartAOAActivity while the connection is still open, and it tries
 * again when the screen unlocks. On disconnect it stops itself and, if mirroring had started,
 * closes every tracked activity. The startedMirror, openedFloating and isProjectionInterrupted
 * flags are the state these callbacks share.
 */
package com.brilatec.brilatec.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.eldevan.usbmirror.UsbmirrorManager;
import com.eldevan.usbmirror.UsbmirrorServiceNotification;
import com.brilatec.brilatec.R;
import com.brilatec.brilatec.activity.SettingActivity;
import com.brilatec.brilatec.activity.StartAOAActivity;
import com.brilatec.brilatec.floating.RequestFloatingWindowActivity;
import com.brilatec.brilatec.utils.ActivityUtil;

import java.util.Arrays;

public class UsbmirrorService extends com.eldevan.usbmirror.UsbmirrorService {

    /**
     * A value of -1 means there is no volume to restore. onStopped restores the volume only when
     * the value is zero or more, then sets it back to -1 so the restore runs once.
     */
    protected int originalVolume = -1;
    protected boolean startedMirror = false;
    protected boolean openedFloating = false;
    protected boolean isProjectionInterrupted = false;

    @Override
    public void onCreate() {
        super.onCreate();

        UsbmirrorManager.addDeviceFilter(0xABCD, 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void registerNotification() {
        notificationId = 0xD660;
        notificationBuild = new UsbmirrorServiceNotification(
                this,
                notificationId,
                R.mipmap.ic_launcher,
                "\"USB Mirroring\" is running",
                "Tap to configure screen mirroring settings",
                "com.usbmirror",
                "UsbMirror",
                "UsbMirror",
                new UsbmirrorServiceNotification.NotificationCallback() {
                    @Override
                    public void click() {
                        final Intent intent = new Intent(
                                UsbmirrorService.this, SettingActivity.class).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
    }

    @Override
    public void onScreenLocked() {
        super.onScreenLocked();
    }

    @Override
    public void onScreenUnlocked() {
        super.onScreenUnlocked();

        // Unlocking retries the restore, for the case where the projection was invalidated while
        // the screen was locked.
        tryRestoreProjectionInterrupted();
    }

    @Override
    public void onDisconnected(String type, Object device) {
        stopSelf();

        // Tracked activities are cleared only when this service instance saw a successful start.
        if (startedMirror) {
            ActivityUtil.removeALLActivity();
        }
    }

    @Override
    public void onConnected(String type, Object device) {
    }

    @Override
    public void onStarted(Boolean success, String msg) {
        if (success) {
            startedMirror = true;
            isProjectionInterrupted = false;

            // openedFloating is never cleared, so the overlay activity is launched at most once
            // per service instance, even if mirroring restarts.
            if (!openedFloating) {
                final Intent intent = new Intent(this, RequestFloatingWindowActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                openedFloating = true;
            }
        }
    }

    @Override
    public void onStopped() {
        if (originalVolume >= 0) {
            setAudioVolume(originalVolume);
            originalVolume = -1;
        }
    }

    @Override
    public void onInvalided() {
        isProjectionInterrupted = true;

        tryRestoreProjectionInterrupted();
    }

    @Override
    public void onCommand(String cmd, byte[] data)
    {
        switch (cmd) {
            case "STOP":
                ActivityUtil.removeALLActivity();
                break;

            default:
                break;
        }
    }

    /**
     * Plays one minimum-size buffer of silence on STREAM_MUSIC. For example, 44100 Hz, mono,
     * 16-bit gives a buffer whose size comes from getMinBufferSize. The track is then active on
     * the music stream when the volume is set.
     */
    public void setAudioVolume(int volume) {
        int streamType = AudioManager.STREAM_MUSIC;
        int sampleRate = 44100;
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        AudioTrack audioTrack = new AudioTrack(
                streamType, sampleRate, channelConfig, audioFormat, bufferSize,
                AudioTrack.MODE_STREAM);

        audioTrack.play();

        byte[] data = new byte[bufferSize];
        Arrays.fill(data, (byte) 0);

        audioTrack.write(data, 0, bufferSize);
        // The volume change and the track release run 100 ms later on the main looper. The track
        // therefore stays alive until after the volume is applied.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            audioTrack.release();
        }, 100);
    }

    public void tryRestoreProjectionInterrupted() {
        // Both conditions are needed. isProjectionInterrupted is set by onInvalided and cleared
        // only by a successful onStarted, and isOpened reports whether the connection is still up.
        if (isProjectionInterrupted && isOpened()) {
            final Intent intent = new Intent(this, StartAOAActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
