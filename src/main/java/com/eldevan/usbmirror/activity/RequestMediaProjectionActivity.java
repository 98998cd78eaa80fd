/*
 * Asks the user for screen-capture consent and, after the app signals it is in the foreground,
 * turns that consent into a MediaProjection stored in ProjectionHolder. Control runs onCreate, the
 * capture prompt, onActivityResult, then handleProjectionResult, which keeps the result code, data
 * and display metrics in fields and broadcasts ACTION_MEDIA_PROJECTION_STARTED. The
 * ACTION_USBMIRROR_FOREGROUNDED broadcast then calls startProjection, which consumes those fields,
 * broadcasts ACTION_MEDIA_PROJECTION_REQUESTED and finishes. A refusal broadcasts
 * ACTION_MEDIA_PROJECTION_FORBIDDEN and finishes instead.
 */
package com.eldevan.usbmirror.activity;

import app.display.ProjectionHolder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Window;

public class RequestMediaProjectionActivity extends Activity {

    public MediaProjectionManager projectionManager;
    /**
     * Null until handleProjectionResult accepts a result. startProjection reads this field,
     * resultData and displayMetrics, so that method must have run first.
     */
    public Integer resultCode = null;
    public Intent resultData = null;
    public DisplayMetrics displayMetrics = null;
    public BroadcastReceiver foregroundReceiver = null;

    public void requestScreenCapture() {
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        // Request code 10 is the value onActivityResult checks for.
        startActivityForResult(intent, 10);
    }

    public void registerForegroundReceiver() {
        foregroundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (this) {
                    switch (intent.getAction()) {
                        case "ACTION_USBMIRROR_FOREGROUNDED":
                            startProjection();
                            break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_USBMIRROR_FOREGROUNDED");
        // On API 33 and later the receiver is not exported, so other apps cannot trigger
        // startProjection.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(foregroundReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(foregroundReceiver, filter);
        }
    }

    public void unregisterForegroundReceiver() {
        if (foregroundReceiver != null) {
            unregisterReceiver(foregroundReceiver);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // 禁止在activity进入退出时候的动画显示
        this.overridePendingTransition(0, 0);

        // The receiver is registered before the consent prompt opens, so it is already listening
        // when the foreground signal follows an approval.
        registerForegroundReceiver();
        requestScreenCapture();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterForegroundReceiver();
    }

    public void startProjection() {
        MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
        // A callback is registered on the main looper before the projection is handed on; its
        // onStop only calls the superclass.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
            }
        }, new Handler(Looper.getMainLooper()));

        ProjectionHolder.setProjection(mediaProjection);
        // The density comes from the display metrics recorded when consent was granted, not from
        // the display at this moment.
        ProjectionHolder.setDensity(displayMetrics.densityDpi);

        sendBroadcast(new Intent("ACTION_MEDIA_PROJECTION_REQUESTED"));
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            handleProjectionResult(resultCode, data);
        }
    }

    public void handleProjectionResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            sendBroadcast(new Intent("ACTION_MEDIA_PROJECTION_FORBIDDEN"));
            finish();
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        this.displayMetrics = metrics;
        this.resultCode = resultCode;
        this.resultData = data;

        // On success the activity stays open, waiting for the foreground broadcast, and does not
        // finish here.
        sendBroadcast(new Intent("ACTION_MEDIA_PROJECTION_STARTED"));
    }

}
