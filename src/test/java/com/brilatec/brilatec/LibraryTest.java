/*
 * Exercises the mirroring library as a calling app uses it: through UsbmirrorManager, its service
 * binder and its two request activities, without this app's own pages. Each test starts from the
 * fresh static state that MirrorHost sets up. Broadcasts the library sends are collected in heard,
 * and the main looper is idled so queued receivers and posted work run before anything is checked.
 * The cases cover the capture grant and its refusal, whole frames and reopening, accessory
 * permission, the binder's start and stop, and the device and accessory filters.
 */
package com.brilatec.brilatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.eldevan.usbmirror.UsbmirrorManager;
import com.eldevan.usbmirror.UsbmirrorService;
import com.eldevan.usbmirror.activity.RequestDevicePermissionActivity;
import com.eldevan.usbmirror.activity.RequestMediaProjectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.display.ProjectionHolder;
import app.log.Protocol.MessageType;
import standin.UsbDisplayDevice;

/** The library's calls for a calling app. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends MirrorHost {

    /**
     * Entries may be added from whichever thread delivers a broadcast or listener call while the
     * test reads them, and the order of entries is asserted.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_MEDIA_PROJECTION_STARTED");
        filter.addAction("ACTION_MEDIA_PROJECTION_REQUESTED");
        filter.addAction("ACTION_MEDIA_PROJECTION_FORBIDDEN");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    @Test
    public void projectionActivityHandsOverTheGrantOnceForegrounded() {
        // The receiver is registered before the activity is built, so no broadcast sent during its
        // setup is missed.
        listen();
        RequestMediaProjectionActivity activity = Robolectric.buildActivity(RequestMediaProjectionActivity.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Granting consent only announces STARTED. The activity stays open and no projection is
        // held yet.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, capture.grant());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ACTION_MEDIA_PROJECTION_STARTED"), heard);
        assertFalse(activity.isFinishing());
        assertNull(ProjectionHolder.getProjection());

        // The projection is taken only after the library reports its service in the foreground.
        // Capture then runs at the activity's screen density, REQUESTED follows STARTED, and the
        // activity finishes.
        app.sendBroadcast(new Intent("ACTION_USBMIRROR_FOREGROUNDED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ProjectionHolder.getProjection());
        assertTrue(capture.isRunning());
        assertEquals(activity.getResources().getDisplayMetrics().densityDpi, (int) ProjectionHolder.getDensity());
        assertEquals(List.of("ACTION_MEDIA_PROJECTION_STARTED", "ACTION_MEDIA_PROJECTION_REQUESTED"), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedCaptureIsForbidden() {
        listen();
        RequestMediaProjectionActivity activity = Robolectric.buildActivity(RequestMediaProjectionActivity.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled consent with no data yields FORBIDDEN alone, finishes the activity and
        // leaves no projection.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ACTION_MEDIA_PROJECTION_FORBIDDEN"), heard);
        assertTrue(activity.isFinishing());
        assertNull(ProjectionHolder.getProjection());
    }

    @Test
    public void framesArriveWholeReopenHandshakesAgainAndCloseReleasesTheDevice() {
        openDevice();
        assertEquals(1, device.count(MessageType.SETR));
        // The frame is 2 × 16 × 1024 − 16 = 32752 bytes. Its last byte is set to 7, so a cut tail
        // fails the array comparison. It must arrive as exactly one VID message.
        byte[] frame = new byte[2 * 16 * 1024 - 16];
        frame[frame.length - 1] = 7;
        UsbmirrorManager.sendVideoData(frame);
        await("whole frame", () -> device.count(MessageType.VID) == 1);
        assertArrayEquals(frame, device.get(MessageType.VID, 1).payload);
        // reopen repeats the handshake: the SETR count goes from 1 to 2 before the library reports
        // the device open again.
        UsbmirrorManager.reopen();
        await("second handshake", () -> device.count(MessageType.SETR) == 2);
        await("open again", UsbmirrorManager::isOpened);
        // Right after close returns, the device is neither open nor claimed.
        UsbmirrorManager.close();
        assertFalse(UsbmirrorManager.isOpened());
        assertNull(device.claimedBy);
    }

    @Test
    public void accessoryOpensOnceGrantedAndClosesWhenItsInputEnds() throws Exception {
        UsbManager usb = app.getSystemService(UsbManager.class);
        UsbAccessory accessory = new UsbAccessory("maker", "elfcast", "box", "1.0", null, "42");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        // Robolectric opens an accessory as this file; an empty one is a peer that has hung up.
        RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile().createNewFile();
        // Opening with an accessory attached but not yet permitted makes the library start a
        // permission activity. The test waits for that start and then builds the activity from its
        // intent.
        initLibrary(heard);
        UsbmirrorManager.open();
        await("permission request", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent ask = shadowOf(app).getNextStartedActivity();
        RequestDevicePermissionActivity dialog = Robolectric.buildActivity(RequestDevicePermissionActivity.class, ask).setup().get();

        // FLAG_NO_CREATE fetches the PendingIntent the library already registered for this action
        // instead of making a new one. Sending it with the grant extras delivers the user's yes to
        // the library's receiver.
        Intent reply = new Intent("com.teligen.aircraft.usb.accessory.permission").setPackage(app.getPackageName());
        PendingIntent answer = PendingIntent.getBroadcast(app, 0, reply, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        answer.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Once granted, the accessory is opened and its input ends at once. The library reports
        // closed without ever calling onOpened, and the permission dialog finishes.
        await("closed", () -> !heard.isEmpty());
        assertEquals(List.of("closed"), heard);
        assertFalse(UsbmirrorManager.isOpened());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void serviceBinderStartsAndStopsMirroring() {
        device.attach(true);
        // The service is built without a start intent and driven only through its binder. start
        // takes the result code, the capture grant and 320, and returns true.
        service = Robolectric.buildService(com.brilatec.brilatec.service.UsbmirrorService.class).create().startCommand(0, 1);
        UsbmirrorService.UsbmirrorServiceBinder binder = (UsbmirrorService.UsbmirrorServiceBinder) service.get().onBind(new Intent());
        assertFalse(binder.isOpened());
        assertTrue(binder.start(Activity.RESULT_OK, capture.grant(), 320));
        await("video", () -> device.count(MessageType.VID) > 0);
        assertTrue(binder.isOpened());
        assertTrue(binder.isStarted());
        // stop returns true and ends both the USB link and the capture.
        assertTrue(binder.stop());
        assertFalse(binder.isOpened());
        assertFalse(capture.isRunning());
    }

    @Test
    public void filtersAddDevicesAndAccessories() {
        UsbManager usb = app.getSystemService(UsbManager.class);
        // A device with the number pair 0xABCD, 2 is not returned until addDeviceFilter adds that
        // pair.
        UsbDisplayDevice other = new UsbDisplayDevice(0xABCD, 2).attach(true);
        assertNull(UsbmirrorManager.getUsbDevice(usb));
        UsbmirrorManager.addDeviceFilter(0xABCD, 2);
        assertSame(other.device, UsbmirrorManager.getUsbDevice(usb));

        // An accessory is matched only after its model string, the second constructor argument, is
        // added with addAccessoryFilter.
        UsbAccessory accessory = new UsbAccessory("maker", "screen-box", "box", "1.0", null, "42");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        assertNull(UsbmirrorManager.getUsbAccessory(usb));
        UsbmirrorManager.addAccessoryFilter("screen-box");
        assertSame(accessory, UsbmirrorManager.getUsbAccessory(usb));
    }
}
