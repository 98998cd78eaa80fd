/*
 * Stand-in for the hardware H.264 encoder (a device, not rebuilt here): a shadow of MediaCodec on
 * top of Robolectric's ShadowMediaCodec (registered in robolectric.properties). The input surface
 * is a plain Surface, and each dequeue of output gives one encoded frame (start code, an IDR NAL
 * header 0x65, a few bytes), paced at about 60 frames a second.
 */
package standin;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowEncoder extends ShadowMediaCodec {

    @RealObject
    private MediaCodec codec;
    private int frames = 0;

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int index = codec.dequeueInputBuffer(0);
        if (index >= 0) {
            byte[] frame = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, (byte) frames};
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(frame);
            codec.queueInputBuffer(index, 0, frame.length, frames++ * 16666L, 0);
        }
        return super.native_dequeueOutputBuffer(info, timeoutUs);
    }
}
