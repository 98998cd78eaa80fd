/*
 * Checks the firmware and app update flows against a local MockWebServer whose address the
 * connected device reports as its update URL. MockWebServer returns queued responses in the order
 * they were queued, whatever path is requested. Each test must therefore queue them in the order
 * the app asks: the update JSON first, then the firmware or APK download. Results are read from
 * the WebView's last evaluated JavaScript, from toasts and dialogs, and from the UPGI and UPG
 * packets the device received.
 */
package com.brilatec.brilatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.brilatec.brilatec.activity.AboutActivity;
import com.brilatec.brilatec.activity.UpdateActivity;
import com.brilatec.brilatec.update.UpdateApp;
import com.brilatec.brilatec.view.ConfirmDialog;
import com.brilatec.brilatec.view.LoadingDialog;
import com.brilatec.brilatec.view.TipsDialog;
import com.eldevan.usbmirror.UsbmirrorManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.log.Protocol.MessageType;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import standin.UsbDisplayDevice.Packet;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends MirrorHost {

    private MockWebServer server;
    /**
     * The APK_VER that serveJson writes; a test changes it before queueing to make the running app
     * look current.
     */
    private String apkVersion = "1.1";

    @Before
    public void updateServer() throws IOException {
        // A fresh server for each test, so a response left in one test's queue cannot reach the
        // next.
        server = new MockWebServer();
        server.start();
        // The device sends this URL and firmware date in its SETV answer; the FW_DATE values given
        // to serveJson are compared with 20240101.
        device.updateUrl = server.url("/update.json").toString();
        device.firmwareDate = 20240101L;
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * Queues one update JSON. FW_URL and APK_URL point back to this server, so the next queued
     * response becomes the body of whichever download the app starts.
     */
    private void serveJson(String fwDate, String testMode) {
        server.enqueue(new MockResponse().setBody("{\"FW_VER\":\"2.0\",\"FW_DATE\":\"" + fwDate + "\",\"FW_URL\":\""
                + server.url("/fw.bin") + "\",\"APK_VER\":\"" + apkVersion + "\",\"APK_DATE\":\"20240301\",\"APK_URL\":\""
                + server.url("/app.apk") + "\",\"TEST_MODE\":\"" + testMode + "\"}"));
    }

    /**
     * Remembers the last evaluated script and waits for it to change, so two calls in a row must
     * produce different text or the wait fails. The argument between the prefix and the closing
     * parenthesis is then parsed as JSON.
     */
    private JSONObject loadPackage(UpdateActivity page) throws Exception {
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.web_view));
        String before = web.getLastEvaluatedJavascript();
        page.onLoadPackage();
        await("package info", () -> web.getLastEvaluatedJavascript() != null && !web.getLastEvaluatedJavascript().equals(before));
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js.startsWith("javascript:app.onLoadPackage("));
        return new JSONObject(js.substring("javascript:app.onLoadPackage(".length(), js.length() - 1));
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /**
     * Rebuilds the firmware the device received by joining UPG payloads in arrival order,
     * requiring each chunk to be at most 1024 bytes.
     */
    private byte[] firmwareSent() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Packet packet : device.received) {
            if (packet.type == MessageType.UPG) {
                assertTrue(packet.payload.length <= 1024);
                data.write(packet.payload, 0, packet.payload.length);
            }
        }
        return data.toByteArray();
    }

    @Test
    public void packageInfoComparesTheFirmwareDateWithTheDevice() throws Exception {
        device.name = "Panel";
        openDevice();
        UpdateActivity page = Robolectric.buildActivity(UpdateActivity.class).setup().get();

        // 20240201 is newer than the device's 20240101, so the package is not the latest and the
        // update is allowed; the date comes back with dashes.
        serveJson("20240201", "false");
        JSONObject info = loadPackage(page);
        assertEquals("Panel", info.getString("product"));
        assertEquals("2.0", info.getString("version"));
        assertEquals("2024-02-01", info.getString("date"));
        assertFalse(info.getBoolean("latest"));
        assertTrue(info.getBoolean("allow"));

        // Same date as the device: latest, and not allowed.
        serveJson("20240101", "false");
        info = loadPackage(page);
        assertTrue(info.getBoolean("latest"));
        assertFalse(info.getBoolean("allow"));

        // TEST_MODE true allows the update even though the dates are equal.
        serveJson("20240101", "true");
        assertTrue(loadPackage(page).getBoolean("allow"));
    }

    @Test
    public void packageInfoErrorsShowTheVersionToast() {
        // With an empty update URL the error toast must come without any request, since it is
        // checked right after the call with no wait.
        device.updateUrl = "";
        openDevice();
        UpdateActivity page = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        page.onLoadPackage();
        assertEquals(page.getString(R.string.error_get_version), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        device.updateUrl = server.url("/update.json").toString();
        // Reopening repeats the handshake. The wait covers both the second SETR and the library
        // having taken the server URL from the new answer.
        UsbmirrorManager.reopen();
        await("new handshake", () -> device.count(MessageType.SETR) == 2 && UsbmirrorManager.getJsonUrl().length() > 0);
        // A body that is not JSON gives the same error toast.
        server.enqueue(new MockResponse().setBody("not json"));
        page.onLoadPackage();
        await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(page.getString(R.string.error_get_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineUpdateDownloadsConfirmsAndSendsTheFirmware() throws Exception {
        openDevice();
        UpdateActivity page = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        serveJson("20240201", "false");
        loadPackage(page);
        // Each byte is the low byte of its index, so chunks in the wrong order would not compare
        // equal.
        byte[] firmware = new byte[2500];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(firmware)));

        // Confirming shows a LoadingDialog while sending; a TipsDialog ends the flow.
        page.onClickOnlineUpdate();
        click(ShadowDialog.getLatestDialog(), R.id.yes);
        await("tips", () -> ShadowDialog.getLatestDialog() instanceof TipsDialog);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog));
        // UPGI's first int is the total size. At 1024 bytes a chunk, 2500 bytes split into 1024,
        // 1024 and 452, hence three UPG packets.
        assertEquals(2500, device.get(MessageType.UPGI, 1).intAt(0));
        assertEquals(3, device.count(MessageType.UPG));
        assertArrayEquals(firmware, firmwareSent());
        // The first request is the update JSON, the second the firmware download.
        server.takeRequest();
        assertEquals("/fw.bin", server.takeRequest().getPath());

        // OK on the tips dialog finishes the page once the main looper has run its queued work.
        click(ShadowDialog.getLatestDialog(), R.id.bt_ok);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void failedFirmwareDownloadSendsNothing() throws Exception {
        openDevice();
        UpdateActivity page = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        serveJson("20240201", "false");
        loadPackage(page);
        // First attempt: the connection drops at once. Second attempt: HTTP 404. Both must end in
        // download_fail, and no UPGI may reach the device.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));

        page.onClickOnlineUpdate();
        click(ShadowDialog.getLatestDialog(), R.id.yes);
        await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(page.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        page.onClickOnlineUpdate();
        click(ShadowDialog.getLatestDialog(), R.id.yes);
        await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(page.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, device.count(MessageType.UPGI));
    }

    @Test
    public void localUpdateSendsThePickedFile() throws Exception {
        openDevice();
        UpdateActivity page = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        page.onClickLocalUpdate();
        // Local update asks the system document picker for a file.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Cancelling the pick must show no dialog, so the count of shown dialogs stays the same.
        shadowOf(page).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A real file returned as a file URI, so the page can read and send its bytes.
        File file = new File(page.getCacheDir(), "picked.bin");
        byte[] firmware = "local firmware".getBytes();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(firmware);
        }
        page.onClickLocalUpdate();
        pick = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog);
        click(confirm, R.id.yes);
        await("tips", () -> ShadowDialog.getLatestDialog() instanceof TipsDialog);
        // UPGI carries the file's length, and the UPG chunks join back to its content.
        assertEquals(firmware.length, device.get(MessageType.UPGI, 1).intAt(0));
        assertArrayEquals(firmware, firmwareSent());
    }

    @Test
    public void aboutPageChecksDownloadsAndInstallsTheApp() throws Exception {
        openDevice();
        // Mounted external storage is needed for the APK download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        serveJson("20240101", "false");
        // The APK body, served after the update JSON.
        server.enqueue(new MockResponse().setBody("APK bytes"));

        about.onClickCheckVersion();
        await("confirm", () -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        click(ShadowDialog.getLatestDialog(), R.id.yes);
        // Waits for the APK download (two requests in all) and the install prompt, which is at
        // least the third dialog shown.
        await("install confirm", () -> server.getRequestCount() == 2 && ShadowDialog.getShownDialogs().size() >= 3
                && ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog(), R.id.yes);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The install intent views a content URI from the app's file provider; reading it back
        // gives the downloaded bytes.
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.brilatec.brilatec.fileprovider", install.getData().getAuthority());
        try (InputStream apk = about.getContentResolver().openInputStream(install.getData())) {
            assertEquals("APK bytes", new String(apk.readAllBytes()));
        }
    }

    @Test
    public void appUpdateNeedsADeviceAndMountedStorage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // With no device open, UpdateApp.start throws and the version check only shows the
        // disconnected toast.
        assertThrows(IllegalStateException.class, () -> new UpdateApp(about, new Handler(Looper.getMainLooper())).start());
        about.onClickCheckVersion();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(about.getString(R.string.tips_disconnected_device), ShadowToast.getTextOfLatestToast());

        openDevice();
        // With storage unmounted, confirming gives the permission toast, and no APK request
        // follows the JSON fetch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        serveJson("20240101", "false");
        about.onClickCheckVersion();
        await("confirm", () -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        click(ShadowDialog.getLatestDialog(), R.id.yes);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(about.getString(R.string.tips_permission_sd), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.getRequestCount());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // APK_VER 1.0.0 is not taken as newer, so the latest-version toast shows and no dialog
        // opens. The request count adds up over the whole test, hence 2.
        apkVersion = "1.0.0";
        serveJson("20240101", "false");
        int dialogs = ShadowDialog.getShownDialogs().size();
        about.onClickCheckVersion();
        await("latest", () -> about.getString(R.string.tips_latest_version).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, server.getRequestCount());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void libraryFileUpgradeSendsACacheFile() throws Exception {
        openDevice();
        // Each byte is (i * 7) mod 256. updateFWByFile takes a file name in the cache directory
        // and its length.
        byte[] firmware = new byte[20000];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "fw.bin"))) {
            out.write(firmware);
        }
        assertTrue(UsbmirrorManager.updateFWByFile("fw.bin", firmware.length));
        // This path sends the 20000 bytes in two UPG packets, whose payloads joined equal the
        // file.
        await("upgrade", () -> device.count(MessageType.UPG) == 2);
        assertEquals(20000, device.get(MessageType.UPGI, 1).intAt(0));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        sent.write(device.get(MessageType.UPG, 1).payload);
        sent.write(device.get(MessageType.UPG, 2).payload);
        assertArrayEquals(firmware, sent.toByteArray());
    }
}
