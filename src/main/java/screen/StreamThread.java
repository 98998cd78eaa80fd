/*
 * Mirrors a MediaProjection into a virtual display, encodes it as AVC through the codec's input
 * surface and posts each encoded chunk to the USB handler as a VID message. The outer loop reads
 * screen parameters, sends them as a header, reconfigures the codec at the new size and resizes
 * the display. The inner loop takes queued commands and drains encoder output. "restart", an
 * output read error or a missing key frame sends control back to the outer loop, while "stop" or a
 * failed setup releases the display and ends the thread.
 */
package screen;

import app.display.ScreenParams;
import app.log.NalUnits;
import app.log.Protocol;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Message;
import android.view.Surface;

import java.io.IOException;

/**
 * 编码线程
 */
public class StreamThread extends BaseEncoder implements StreamWorker {

    public long restartTime;


    public StreamThread(Context context, MediaProjection projection, Integer density) {
        super(context, projection, density);
        // Created at 720x1080 with no surface; reconfigure attaches the encoder input surface
        // later.
        virtualDisplay = projection.createVirtualDisplay("screen-display",
                720, 1080, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, null, null, null);
    }

    /**
     * 重置编码器
     * @param w 视频宽度
     * @param h 视频高度
     * @param d density
     * @return MediaCodec
     */
    public MediaCodec reconfigure(Integer w, Integer h, Integer d) {
        // Needs the codec and format made by createCodec; otherwise null is returned, and run
        // treats that as fatal.
        if (codec != null && format != null) {
            Surface surface;
            try {
                // reset returns the codec to its unconfigured state from any state, so it can be
                // configured again at the new size.
                codec.reset();
                format.setInteger(MediaFormat.KEY_WIDTH, w);
                format.setInteger(MediaFormat.KEY_HEIGHT, h);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                surface = codec.createInputSurface();
                Surface previous = virtualDisplay.getSurface();
                virtualDisplay.setSurface(surface);
                // The old surface is released only after the display has switched to the new one.
                if (previous != null) {
                    previous.release();
                }
                return codec;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 创建编码器
     * @param w 视频宽度
     * @param h 视频高度
     * @param d density
     * @return MediaCodec
     */
    public MediaCodec createCodec(Integer w, Integer h, Integer d) {
        try {
            // The encoder is created but not configured here; reconfigure configures it later from
            // the saved format.
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        format = createFormat(w, h);
        return codec;
    }
    @Override
    public void run() {
        boolean iframeStart = false;
        long streamStart = 0L;
        ScreenParams p;
        // The 720x1080 size is replaced by the real screen parameters at the first reconfigure; if
        // creation failed, codec becomes null and the thread ends after its first setup.
        codec = createCodec(720, 1080, density);
        while (true) {
            p = fetchParams();
            sendHeaderData(p);
            codec = reconfigure(p.getVideoWidth(), p.getVideoHeight(), density);
            try {
                // The display is resized to match the encoder size so the captured frames fill the
                // encoded picture.
                virtualDisplay.resize(p.getVideoWidth(), p.getVideoHeight(), density);
            } catch (Exception e) {
                stopQuietly();
                virtualDisplay.release();
                return;
            }
            if (codec == null) {
                stopQuietly();
                virtualDisplay.release();
                return;
            }
            codec.start();
            iframeStart = false;
            // Starts the two-second window in which a key frame must appear.
            streamStart = System.currentTimeMillis();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (true) {
                // At most one command is taken per pass, before each output read.
                if (commands.size() > 0) {
                    String command = (String) commands.get(0);
                    commands.remove(0);
                    if (command.equals("restart")) {
                        stopQuietly();
                        break;
                    } else if (command.equals("stop")) {
                        stopQuietly();
                        virtualDisplay.release();
                        return;
                    }
                }
                byte[] frame;
                try {
                    frame = readOutputBuffer(codec, bufferInfo);
                } catch (Exception e) {
                    stopQuietly();
                    break;
                }
                if (frame == null) {
                    // For example, if streaming started at time t and no IDR frame has arrived by
                    // t + 2001 ms, an empty read leaves the inner loop and the outer loop sets the
                    // codec up again; once an IDR frame has been seen, empty reads just retry.
                    if (!iframeStart && System.currentTimeMillis() > 2000L + streamStart) {
                        break;
                    }
                    continue;
                }
                if (!iframeStart) {
                    // The length check comes before the NAL unit scan.
                    if (frame.length > 5 && NalUnits.containsIdrFrame(frame)) {
                        iframeStart = true;
                    }
                }
                // Every output chunk is forwarded, including those before the first IDR frame,
                // except while a stop is requested (the device paused the stream).
                if (stopRequested) {
                    continue;
                }
                Message message = handler.obtainMessage();
                message.what = Protocol.MessageType.VID.getCode();
                message.obj = frame;
                handler.sendMessage(message);

            }
        }
    }

    /**
     * 停止编码
     */
    public void stopQuietly() {
        // Errors are swallowed because the codec may already be stopped or released by
        // releaseCodec on another thread.
        try {
            if (codec != null) {
                codec.stop();
            }
        } catch (Exception x) {
        }
    }

    @Override
    public void scheduleRestart() {
        restartTime = System.currentTimeMillis();
        // "restart" is added only to an empty queue, so restarts never pile up and none is queued
        // behind a pending "stop".
        if (commands.size() == 0) {
            commands.add("restart");
        }
    }
}
