/*
 * Checks that TransmissionActivity streams to the attached USB display device: SINF with the
 * display size first, then video and audio frames from the bundled assets, repeating in order.
 * Live threads whose class name ends in TransmissionThread show whether exactly one streaming loop
 * runs and whether it ends.
 */
package com.brilatec.brilatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilatec.brilatec.activity.TransmissionActivity;
import com.eldevan.usbmirror.UsbmirrorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

import app.log.Protocol.MessageType;
import standin.UsbDisplayDevice.Packet;

@RunWith(RobolectricTestRunner.class)
public class TransmissionTest extends MirrorHost {

    private byte[] asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Counts over every thread in the JVM, so a loop still running from an earlier test would be
     * counted too.
     */
    private static long transmissions() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("TransmissionThread")).count();
    }

    @Test
    public void startSendsDisplayDataThenLoopsTheBundledFrames() throws Exception {
        device.attach(true);
        TransmissionActivity page = Robolectric.buildActivity(TransmissionActivity.class).setup().get();
        page.onClickStart();
        // Four AUD packets are enough to see the three asset frames wrap around once.
        await("frames", () -> device.count(MessageType.AUD) >= 4);

        Packet sinf = device.get(MessageType.SINF, 1);
        // intAt reads big-endian ints, so these are the second and third ints of the SINF payload.
        assertEquals(1080, sinf.intAt(4));
        assertEquals(1920, sinf.intAt(8));
        assertTrue(device.received.indexOf(sinf) < device.received.indexOf(device.get(MessageType.VID, 1)));
        for (int n = 1; n <= 4; n++) {
            // Cycles through the three files: n = 4 gives (3 % 3) + 1 = 1.
            int frame = (n - 1) % 3 + 1;
            assertArrayEquals(asset("frames/video_frame_" + frame + ".data"), device.get(MessageType.VID, n).payload);
            assertArrayEquals(asset("frames/audio_frame_" + frame + ".data"), device.get(MessageType.AUD, n).payload);
        }

        page.onClickStop();
        // The manager closes at once, but the thread can end later, hence the wait.
        assertFalse(UsbmirrorManager.isOpened());
        await("loop ends", () -> transmissions() == 0);
    }

    @Test
    public void startingAgainKeepsOneStreamAndLeavingEndsIt() {
        device.attach(true);
        ActivityController<TransmissionActivity> screen = Robolectric.buildActivity(TransmissionActivity.class).setup();
        screen.get().onClickStart();
        await("frames", () -> device.count(MessageType.AUD) >= 1);
        screen.get().onClickStart();
        // The second start sends a second SINF but must not add a second loop.
        await("second start", () -> device.count(MessageType.SINF) == 2);
        await("one stream", () -> transmissions() == 1);
        screen.destroy();
        await("loop ends", () -> transmissions() == 0);
    }

    @Test
    public void startWithoutADeviceSendsNothing() {
        TransmissionActivity page = Robolectric.buildActivity(TransmissionActivity.class).setup().get();
        page.onClickStart();
        // Without a device the only effects are the toast, a closed manager and no loop.
        assertEquals("请先连接设备", ShadowToast.getTextOfLatestToast());
        assertFalse(UsbmirrorManager.isOpened());
        assertEquals(0, transmissions());
    }
}
