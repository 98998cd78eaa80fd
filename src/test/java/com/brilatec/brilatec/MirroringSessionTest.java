/*
 * Runs whole mirroring sessions through this app's own pages and service. It checks what reaches
 * the device object, which records each message by type, and what the app shows the user. Most
 * tests begin with startSession from MirrorHost, which consents, starts the service and waits for
 * the first video. They then drive device commands, system broadcasts, the settings page, the home
 * tiles or the notification, and check the messages, MirrorSettings values and started activities
 * that follow. Exit paths are run under ExitTrap so that System.exit does not end the test JVM.
 */
package com.brilatec.brilatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.WindowManager;

import com.brilatec.brilatec.activity.MainActivity;
import com.brilatec.brilatec.activity.SettingActivity;
import com.brilatec.brilatec.activity.StartAOAActivity;
import com.brilatec.brilatec.floating.RequestFloatingWindowActivity;
import com.brilatec.brilatec.service.UsbmirrorService;
import com.eldevan.usbmirror.UsbmirrorManager;
import com.eldevan.usbmirror.activity.RequestDevicePermissionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.display.MirrorSettings;
import app.log.NalUnits;
import app.log.Protocol.MessageType;
import app.mirror.MirrorController;
import screen.BaseEncoder;

@RunWith(RobolectricTestRunner.class)
public class MirroringSessionTest extends MirrorHost {

    @Test
    public void sessionHandshakesStreamsAndOpensTheFloatingWindow() {
        // These device values are set before the session so the handshake can be seen copying them
        // into MirrorSettings.
        device.name = "Living room";
        device.updateUrl = "http://localhost/fw.json";
        device.verticalMode = 2;
        device.fullMode = 1;
        Intent intent = startSession();

        // The service intent carries the capture result code and density, but no size extras
        // unless a custom size was set on the settings page.
        assertEquals(Activity.RESULT_OK, intent.getIntExtra("media_projection_result_code", 0));
        assertTrue(intent.getIntExtra("media_projection_density_dpi", 0) > 0);
        assertFalse(intent.hasExtra("mirror_width"));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0xD660));
        assertTrue(device.count(MessageType.SETR) >= 1);
        assertEquals("Living room", MirrorSettings.getDeviceName());
        // The handshake values come back through these getters. getDevicePort returns 20240101 and
        // getDeviceModel returns the update URL, so a change to either mapping shows up here.
        assertEquals("20240101", MirrorSettings.getDevicePort());
        assertEquals("http://localhost/fw.json", MirrorSettings.getDeviceModel());
        assertEquals(2, MirrorSettings.getVerticalMode());
        assertEquals(1, MirrorSettings.getFullMode());
        // The SINF sent at stream start has a 20-byte payload. The first video payload must hold
        // an IDR frame, the one an H.264 decoder can start from.
        assertEquals(20, device.get(MessageType.SINF, 1).payload.length);
        assertTrue(NalUnits.containsIdrFrame(device.get(MessageType.VID, 1).payload));

        // Once video flows, the service starts the floating-window request. The OK button on its
        // dialog leads to the overlay-permission settings screen.
        Intent floating = nextStarted(RequestFloatingWindowActivity.class);
        RequestFloatingWindowActivity window = Robolectric.buildActivity(RequestFloatingWindowActivity.class, floating).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok).performClick();
        Intent overlay = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        ShadowWindowManagerImpl windows = Shadow.extract(window.getSystemService(WindowManager.class));
        int shown = windows.getViews().size();
        // With overlay drawing now allowed, returning RESULT_OK makes the activity add exactly one
        // view to the window manager and then finish.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(window).receiveResult(overlay, Activity.RESULT_OK, null);
        assertEquals(shown + 1, windows.getViews().size());
        assertTrue(window.isFinishing());
    }

    @Test
    public void deviceWithoutPermissionOpensOnceTheUserGrantsIt() throws Exception {
        // The device is attached without permission, so the service asks through
        // RequestDevicePermissionActivity instead of opening the device.
        device.attach(false);
        service = Robolectric.buildService(UsbmirrorService.class, consentToMirroring()).create().startCommand(0, 1);
        await("permission request", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent ask = nextStarted(RequestDevicePermissionActivity.class);
        RequestDevicePermissionActivity dialog = Robolectric.buildActivity(RequestDevicePermissionActivity.class, ask).setup().get();

        // The device is marked permitted before the reply. When the library's own PendingIntent
        // delivers the grant, the open succeeds and video follows.
        device.attach(true);
        Intent reply = new Intent("com.teligen.aircraft.usb.device.permission").setPackage(app.getPackageName());
        PendingIntent answer = PendingIntent.getBroadcast(app, 0, reply, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        answer.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device.device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        await("video", () -> device.count(MessageType.VID) > 0);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void deviceCommandsPauseResumeLockAndRotationDuringSession() {
        startSession();
        // A SETS payload is four big-endian ints at byte offsets 0, 4, 8 and 12, which is how
        // intAt reads them. SETF 1, 1 sets the ints at 8 and 12 to 1.
        device.send(MessageType.SETF, 1, 1);
        await("SETS", () -> device.count(MessageType.SETS) == 1);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1}, device.get(MessageType.SETS, 1).payload);
        // SETF with a single 0 clears the int at offset 8 and leaves offset 12 at 1.
        device.send(MessageType.SETF, 0);
        await("SETS", () -> device.count(MessageType.SETS) == 2);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, device.get(MessageType.SETS, 2).payload);
        // SETC 3 sets the vertical mode, which comes back at offset 4 and in MirrorSettings.
        device.send(MessageType.SETC, 3);
        await("SETS", () -> device.count(MessageType.SETS) == 3);
        assertEquals(3, device.get(MessageType.SETS, 3).intAt(4));
        assertEquals(3, MirrorSettings.getVerticalMode());

        // The encoder is taken before the pause so its stop flag can be watched.
        BaseEncoder encoder = (BaseEncoder) MirrorController.getInstance().streamWorker;
        device.send(MessageType.PAUS);
        await("pause", () -> encoder.stopRequested);
        // After the stop flag shows, 300 ms lets any frame already in flight land. The VID count
        // must then stay the same for another 500 ms.
        sleep(300);
        int paused = device.count(MessageType.VID);
        sleep(500);
        assertEquals(paused, device.count(MessageType.VID));
        int sessions = device.count(MessageType.SINF);
        // Resume starts a new stream, seen as a fresh SINF as well as more video.
        device.send(MessageType.RESM);
        await("resume", () -> device.count(MessageType.SINF) > sessions && device.count(MessageType.VID) > paused);

        // Screen-off and user-present broadcasts reach the device as LOCK 1 and LOCK 0.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await("LOCK 1", () -> device.count(MessageType.LOCK) == 1);
        assertEquals(1, device.get(MessageType.LOCK, 1).intAt(0));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await("LOCK 0", () -> device.count(MessageType.LOCK) == 2);
        assertEquals(0, device.get(MessageType.LOCK, 2).intAt(0));

        int before = device.count(MessageType.SINF);
        // A configuration change restarts the stream, seen as another SINF.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        await("restarted stream", () -> device.count(MessageType.SINF) > before);
    }

    @Test
    public void revokedProjectionAsksForCaptureAgain() throws Exception {
        startSession();
        // The floating-window request is taken off first, so the next started activity is the one
        // the revoked capture causes.
        nextStarted(RequestFloatingWindowActivity.class);
        // Stopping the capture from outside sends the user back to StartAOAActivity to consent
        // again.
        capture.stop();
        await("StartAOAActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
        nextStarted(StartAOAActivity.class);
    }

    @Test
    public void settingsPageSendsOneSetsPerChangeDuringSession() throws Exception {
        // The device's autoRotate value shows up after the handshake as verticalAutoRevolve in the
        // page's data.
        device.autoRotate = 1;
        startSession();
        SettingActivity page = Robolectric.buildActivity(SettingActivity.class).setup().get();
        JSONObject data = new JSONObject(page.onGetData());
        assertTrue(data.getJSONObject("state").getBoolean("connected"));
        assertEquals(1, data.getJSONObject("settings").getInt("verticalAutoRevolve"));

        // Each change sends one SETS holding all four ints. Offset 4 is the vertical mode, 8 is
        // verticalAutoRevolve and 12 is the full mode. For example, mode 2 with auto-revolve 1 and
        // full mode 0 gives 0, 2, 1, 0.
        page.onChangeVerticalMode("2");
        await("SETS", () -> device.count(MessageType.SETS) == 1);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0}, device.get(MessageType.SETS, 1).payload);
        page.onChangeVerticalAutoMode(0);
        await("SETS", () -> device.count(MessageType.SETS) == 2);
        assertEquals(0, device.get(MessageType.SETS, 2).intAt(8));
        page.onChangeFullMode(1);
        await("SETS", () -> device.count(MessageType.SETS) == 3);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1}, device.get(MessageType.SETS, 3).payload);

        // Full mode 2 and vertical mode 4 send no SETS and leave the vertical mode at 2. The 300
        // ms wait gives any send time to show before the count is checked.
        page.onChangeFullMode(2);
        page.onChangeVerticalMode("4");
        sleep(300);
        assertEquals(3, device.count(MessageType.SETS));
        assertEquals(2, MirrorSettings.getVerticalMode());
    }

    @Test
    public void settingsWithoutAnOpenDeviceSendNothingAndTheCustomSizeReachesTheNextStart() throws Exception {
        device.attach(true);
        SettingActivity page = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With no open device the page reports not connected, a mode change is neither stored nor
        // sent, and the device receives nothing.
        assertFalse(new JSONObject(page.onGetData()).getJSONObject("state").getBoolean("connected"));
        page.onChangeVerticalMode("1");
        assertEquals(0, MirrorSettings.getVerticalMode());
        assertTrue(device.received.isEmpty());

        // The custom size is kept and appears as the mirror_width and mirror_height extras on the
        // next start's service intent.
        page.onChangeMirrorResolution(true, 800, 1200);
        Intent start = consentToMirroring();
        assertEquals(800, start.getIntExtra("mirror_width", 0));
        assertEquals(1200, start.getIntExtra("mirror_height", 0));
    }

    @Test
    public void startTileNeedsADevice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing attached, the start tile only shows a toast and starts nothing. Once a
        // device is attached, it opens StartAOAActivity.
        main.onClickServiceStart();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("没有连接设备", ShadowToast.getTextOfLatestToast());

        device.attach(true);
        main.onClickServiceStart();
        nextStarted(main, StartAOAActivity.class);
    }

    @Test
    public void stopTileStopsTheServiceWhichEndsProjectionAndUsb() {
        startSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tile asks the system to stop the service and shows a toast. The test then destroys
        // the service itself before checking that capture and USB ended, and nulls the field so
        // endProcess does not destroy it again.
        main.onClickServiceStop();
        assertEquals("服务停止成功", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getNextStoppedService().getComponent().getClassName().endsWith("UsbmirrorService"));
        service.destroy();
        service = null;
        assertFalse(capture.isRunning());
        assertFalse(UsbmirrorManager.isOpened());
    }

    @Test
    public void notificationTapOpensSettings() throws Exception {
        startSession();
        nextStarted(RequestFloatingWindowActivity.class);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0xD660);
        // Sending the notification's content intent and idling the looper opens SettingActivity.
        notification.contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        nextStarted(SettingActivity.class);
    }

    @Test
    public void deviceStopAndUnplugEndTheApp() {
        startSession();
        // A STOP from the device closes the link and calls System.exit, which the trap records
        // instead of ending the JVM.
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            device.send(MessageType.STOP);
            await("exit", () -> trap.status != null);
            assertFalse(UsbmirrorManager.isOpened());

            trap.status = null;
            // After unplugging, the detach broadcast also exits with status 0 and the service
            // stops itself. The SecurityException thrown by the trap can come out of the broadcast
            // dispatch, so it is caught there.
            device.detach();
            try {
                app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device.device));
                shadowOf(android.os.Looper.getMainLooper()).idle();
            } catch (SecurityException expected) {
            }
            assertEquals(Integer.valueOf(0), trap.status);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            System.setSecurityManager(null);
        }
    }

    /**
     * Reads the next activity started through the application context, unlike MirrorHost's
     * nextStarted, which reads the starts of one activity.
     */
    private Intent nextStarted(Class<?> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * A fixed real wait, for checks that something does not happen; await only waits until a
     * condition becomes true.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
