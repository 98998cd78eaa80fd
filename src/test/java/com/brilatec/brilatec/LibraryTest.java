package com.brilatec.brilatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.eldevan.usbmirror.UsbmirrorManager;
import com.eldevan.usbmirror.UsbmirrorService;
import com.eldevan.usbmirror.activity.RequestMediaProjectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.display.ProjectionHolder;
import app.log.Protocol.MessageType;
import standin.UsbDisplayDevice;

/** The library's calls for a calling app. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends MirrorHost {

    private final List<String> heard = new ArrayList<>();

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
        listen();
        RequestMediaProjectionActivity activity = Robolectric.buildActivity(RequestMediaProjectionActivity.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, capture.grant());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ACTION_MEDIA_PROJECTION_STARTED"), heard);
        assertFalse(activity.isFinishing());
        assertNull(ProjectionHolder.getProjection());

        app.sendBroadcast(new Intent("ACTION_USBMIRROR_FOREGROUNDED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ProjectionHolder.getProjection());
        assertTrue(capture.isRunning());
        assertEquals(activity.getResources().getDisplayMetrics().densityDpi, (int) ProjectionHolder.getResultCode());
        assertEquals(List.of("ACTION_MEDIA_PROJECTION_STARTED", "ACTION_MEDIA_PROJECTION_REQUESTED"), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedCaptureIsForbidden() {
        listen();
        RequestMediaProjectionActivity activity = Robolectric.buildActivity(RequestMediaProjectionActivity.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ACTION_MEDIA_PROJECTION_FORBIDDEN"), heard);
        assertTrue(activity.isFinishing());
        assertNull(ProjectionHolder.getProjection());
    }

    @Test
    public void reopenHandshakesAgainAndCloseCloses() {
        openDevice();
        assertEquals(1, device.count(MessageType.SETR));
        UsbmirrorManager.reopen();
        await("second handshake", () -> device.count(MessageType.SETR) == 2);
        await("open again", UsbmirrorManager::isOpened);
        UsbmirrorManager.close();
        assertFalse(UsbmirrorManager.isOpened());
    }

    @Test
    public void serviceBinderStartsAndStopsMirroring() {
        device.attach(true);
        service = Robolectric.buildService(com.brilatec.brilatec.service.UsbmirrorService.class).create().startCommand(0, 1);
        UsbmirrorService.UsbmirrorServiceBinder binder = (UsbmirrorService.UsbmirrorServiceBinder) service.get().onBind(new Intent());
        assertFalse(binder.isOpened());
        assertTrue(binder.start(Activity.RESULT_OK, capture.grant(), 320));
        await("video", () -> device.count(MessageType.VID) > 0);
        assertTrue(binder.isOpened());
        assertTrue(binder.isStarted());
        assertTrue(binder.stop());
        assertFalse(binder.isOpened());
        assertFalse(capture.isRunning());
    }

    @Test
    public void filtersAddDevicesAndAccessories() {
        UsbManager usb = app.getSystemService(UsbManager.class);
        UsbDisplayDevice other = new UsbDisplayDevice(0xABCD, 2).attach(true);
        assertNull(UsbmirrorManager.getUsbDevice(usb));
        UsbmirrorManager.addDeviceFilter(0xABCD, 2);
        assertSame(other.device, UsbmirrorManager.getUsbDevice(usb));

        UsbAccessory accessory = new UsbAccessory("maker", "screen-box", "box", "1.0", null, "42");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        assertNull(UsbmirrorManager.getUsbAccessory(usb));
        UsbmirrorManager.addAccessoryFilter("screen-box");
        assertSame(accessory, UsbmirrorManager.getUsbAccessory(usb));
    }
}
