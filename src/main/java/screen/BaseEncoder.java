/*
 * Holds the shared state and helpers for a screen-capture encoder thread: the MediaProjection, the
 * AVC MediaCodec, the VirtualDisplay, a synchronized command queue and the USB message handler.
 * Subclasses run the encode loop and decide what scheduleRestart queues. Other threads steer that
 * loop by adding strings to commands or by setting the volatile stopRequested flag. Helpers here
 * build the encoder format, pack the screen-parameter header into a SINF message and copy one
 * encoded output buffer into a byte array.
 */
package screen;

import app.display.DisplayConfig;
import app.display.ScreenParams;
import app.log.Protocol;
import app.permission.UsbMessageHandler;

import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 编码线程
 */
public abstract class BaseEncoder extends Thread implements StreamWorker {
    public Context context;
    public MediaProjection projection;
    public MediaCodec codec;
    public VirtualDisplay virtualDisplay;
    /**
     * Volatile so that a change made on another thread is seen by the encode loop.
     */
    public volatile boolean stopRequested = false;
    public List commands;
    public UsbMessageHandler handler;
    public Integer density;
    public MediaFormat format;

    public BaseEncoder(Context context, MediaProjection projection, Integer density) {
        super();
        // Other threads queue commands while the run loop takes them.
        commands = Collections.synchronizedList(new ArrayList());
        this.context = context;
        this.density =density;
        this.handler = UsbMessageHandler.getInstance();
        this.projection = projection;
    }

    /**
     * 创建视频格式
     * @param w 视频宽度
     * @param h 视频高度
     * @return 编码器格式
     */
    public MediaFormat createFormat(Integer w, Integer h) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        // 60 frames per second, a key frame every 10 seconds and a target of 16,000,000 bits per
        // second; COLOR_FormatSurface means the encoder takes its input from a Surface, not from
        // byte buffers.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 16000000);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    /**
     * 触发结束编码
     */
    @Override
    public void requestStop() {
        stopRequested = true;
    }
    /**
     * 释放编码器
     */
    @Override
    public void releaseCodec() {
        // "stop" is queued before the codec is torn down, so the encode loop can exit on its next
        // command check.
        commands.add("stop");
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
                codec = null;
            } catch (Exception e) {
                // The reference is cleared even when stop or release throws.
                codec = null;
            }
        }
    }
    /**
     * 获取视频参数
     * @return 视频参数
     */
    public ScreenParams fetchParams() {
        return DisplayConfig.buildParams(context);
    }
    /**
     * 发送视频参数
     */
    public Boolean sendHeaderData(ScreenParams p) {
        // Without a handler nothing is sent and false is returned.
        if (this.handler == null) {
            return false;
        } else {
            byte[] ro = Protocol.toBytes(p.getRotation());
            byte[] vw = Protocol.toBytes(p.getVideoWidth());
            byte[] vh = Protocol.toBytes(p.getVideoHeight());
            byte[] sw = Protocol.toBytes(p.getScreenWidth());
            byte[] sh = Protocol.toBytes(p.getScreenHeight());
            // Fields are packed in a fixed order: rotation, video width, video height, screen
            // width, screen height. Each offset is the sum of the lengths before it.
            byte[] data = new byte[ro.length + vw.length + vh.length + sw.length + sh.length];
            System.arraycopy(ro, 0, data, 0, ro.length);
            System.arraycopy(vw, 0, data, ro.length, vw.length);
            System.arraycopy(vh, 0, data, ro.length + vw.length, vh.length);
            System.arraycopy(sw, 0, data, ro.length + vw.length + vh.length, sw.length);
            System.arraycopy(sh, 0, data, ro.length + vw.length + vh.length + sw.length, sh.length);
            Message message = this.handler.obtainMessage();
            message.what = Protocol.MessageType.SINF.getCode();
            message.obj = data;
            this.handler.sendMessage(message);
            return true;
        }
    }
    /**
     * 获取输出内容
     * @param mc mediaCodec 实例
     * @param bufferInfo BufferInfo 实例
     * @return byte
     */
    public byte[] readOutputBuffer(MediaCodec mc, MediaCodec.BufferInfo bufferInfo) {
        // The timeout is in microseconds, so this waits at most 10 ms; any negative index yields
        // null, which callers treat as no frame yet.
        int index = mc.dequeueOutputBuffer(bufferInfo, 10000L);

        if (index >= 0) {
            ByteBuffer outbuf = mc.getOutputBuffer(index);
            // The data is copied into a new array so the codec buffer can be handed back at once.
            byte[] outData = new byte[outbuf.remaining()];
            outbuf.get(outData);
            mc.releaseOutputBuffer(index, false);
            return outData;
        }

        return null;
    }

    @Override
    public void startEncoding() {
        // Clears a previous stop request, then relies on the subclass to queue a reconfiguration.
        stopRequested = false;
        scheduleRestart();
    }

    @Override
    public abstract void scheduleRestart();
}
