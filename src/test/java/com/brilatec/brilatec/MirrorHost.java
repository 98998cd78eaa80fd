package com.brilatec.brilatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brilatec.brilatec.activity.MainActivity;
import com.brilatec.brilatec.activity.StartAOAActivity;
import com.brilatec.brilatec.service.UsbmirrorService;
import com.brilatec.brilatec.utils.ServiceUtil;
import com.eldevan.usbmirror.UsbmirrorManager;
import com.eldevan.usbmirror.UsbmirrorServiceNotification;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.display.AllowList;
import app.log.Protocol.MessageType;
import app.display.MirrorSettings;
import app.display.ProjectionHolder;
import app.mirror.MirrorController;
import app.permission.UsbConnectionManager;
import app.permission.UsbMessageHandler;
import screen.BaseEncoder;
import standin.ScreenCapture;
import standin.UsbDisplayDevice;

/**
 * Plays Android's part for the mirroring tests: starts what the intents name, answers the system
 * prompts and idles the main looper. The library keeps its state in statics, which outlive a test
 * in Robolectric's sandbox, so each test starts from a fresh process state.
 */
public abstract class MirrorHost {

    protected Application app;
    protected UsbDisplayDevice device;
    protected ScreenCapture capture;
    protected ServiceController<UsbmirrorService> service;

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        UsbConnectionManager.instance = null;
        MirrorController.instance = null;
        UsbMessageHandler.instance = null;
        MirrorSettings.mode = MirrorSettings.width = MirrorSettings.height = MirrorSettings.frameRate = 0;
        MirrorSettings.mirrorResolution = MirrorSettings.verticalMode = 0;
        MirrorSettings.verticalAutoRevolve = MirrorSettings.fullMode = 0;
        MirrorSettings.deviceModel = MirrorSettings.deviceName = MirrorSettings.devicePort = null;
        ProjectionHolder.projection = null;
        AllowList.pairs.clear();
        AllowList.names.clear();
        UsbDisplayDevice.attached = null;
        ServiceUtil.SetIntent(null);
        UsbmirrorServiceNotification.mNotificationReceiver = null;
        device = new UsbDisplayDevice();
        capture = new ScreenCapture();
    }

    @After
    public void endProcess() throws InterruptedException {
        if (service != null) {
            service.destroy();
        }
        MirrorController.getInstance().stopWorker();
        UsbConnectionManager.getInstance().close();
        UsbDisplayDevice.attached = null;
        // A process ends its threads; here they would outlive the test and talk to the next one.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MirrorController.HandshakeThread || thread instanceof BaseEncoder) {
                thread.interrupt();
                thread.join(5000);
            }
        }
    }

    protected static void await(String what, BooleanSupplier condition) {
        // Robolectric's clock stands still for app code, so the wait counts its own steps.
        for (int step = 0; !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step > 750) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a test follow a path up to System.exit without ending the test JVM. */
    protected static final class ExitTrap extends SecurityManager {
        public volatile Integer status;

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("System.exit(" + status + ")");
        }

        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkPermission(java.security.Permission permission, Object context) {
        }
    }

    protected static Intent nextStarted(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The launcher opens StartAOAActivity; its prompts are answered yes; returns the service intent. */
    protected Intent consentToMirroring() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = nextStarted(main, StartAOAActivity.class);
        StartAOAActivity aoa = Robolectric.buildActivity(StartAOAActivity.class, start).setup().get();
        ShadowActivity prompts = shadowOf(aoa);
        ShadowActivity.IntentForResult battery = prompts.getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.getAction());
        prompts.receiveResult(battery.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult consent = prompts.getNextStartedActivityForResult();
        prompts.receiveResult(consent.intent, Activity.RESULT_OK, capture.grant());
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the prompts' intents are answered; later tests look at what starts next
        }
        return shadowOf(app).peekNextStartedService();
    }

    /** Starts the library as a calling app does, with a listener that notes each open and close. */
    protected static void initLibrary(List<String> heard) {
        UsbmirrorManager.init(RuntimeEnvironment.getApplication(), new UsbmirrorManager.InitListener() {
            @Override
            public void onOpened(Boolean success, String message) {
                heard.add("opened " + success + " " + message);
            }

            @Override
            public void onStarted(Boolean success, String message) {
            }

            @Override
            public void onClosed() {
                heard.add("closed");
            }

            @Override
            public void onStopped() {
            }

            @Override
            public void onCommand(String cmd, byte[] buf) {
            }
        });
    }

    /** Opens the device through the library's own calls, as a calling app does, up to the handshake. */
    protected void openDevice() {
        device.attach(true);
        List<String> heard = new CopyOnWriteArrayList<>();
        initLibrary(heard);
        UsbmirrorManager.open();
        await("device open", () -> heard.contains("opened true null"));
    }

    /** A whole start: consent, the service, the handshake, and video reaching the device. */
    protected Intent startSession() {
        device.attach(true);
        Intent intent = consentToMirroring();
        service = Robolectric.buildService(UsbmirrorService.class, intent).create().startCommand(0, 1);
        await("video", () -> device.count(MessageType.VID) > 0);
        return intent;
    }
}
