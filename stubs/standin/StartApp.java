/*
 * Stand-in for the phone's launcher and system prompts (the host's part only). Robolectric creates
 * the activity that the manifest names as the launcher and this prints what its home page gets
 * from the bridge. With the USB display device stand-in plugged in, it then goes on as Android
 * would: it opens the activity that the launcher starts, answers its prompts yes (the
 * screen-capture consent with the ScreenCapture stand-in's grant), starts the service that it
 * names, prints what the device receives for a few seconds, and stops the service.
 * Run with: mvn -q test -Dtest=StartApp
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbDisplayDevice device = new UsbDisplayDevice().attach(true);
        ScreenCapture capture = new ScreenCapture();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        String name = launchers.get(0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        System.out.println("launcher: " + name);

        WebView web = activity.findViewById(app.getResources().getIdentifier("web_view", "id", app.getPackageName()));
        Object bridge = shadowOf(web).getJavascriptInterface("$android");
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        for (String call : new String[]{"onGetLang", "onGetData", "onCheckPrivacyPolicy"}) {
            Method method = bridge.getClass().getMethod(call);
            System.out.println(call + ": " + method.invoke(bridge));
        }

        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return;
        }
        System.out.println("started: " + next.getComponent().getClassName());
        Activity prompts = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowActivity.IntentForResult prompt;
        while ((prompt = shadowOf(prompts).getNextStartedActivityForResult()) != null) {
            if (prompt.requestCode < 0) {
                continue;
            }
            System.out.println("prompt answered yes: " + prompt.intent);
            shadowOf(prompts).receiveResult(prompt.intent, Activity.RESULT_OK, capture.grant());
        }
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        System.out.println("service: " + serviceIntent.getComponent().getClassName());
        ServiceController<? extends Service> service = Robolectric.buildService(
                Class.forName(serviceIntent.getComponent().getClassName()).asSubclass(Service.class), serviceIntent)
                .create().startCommand(0, 1);

        int shown = 0;
        String last = null;
        int repeats = 0;
        for (int step = 0; step < 200; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            while (shown < device.received.size()) {
                UsbDisplayDevice.Packet packet = device.received.get(shown++);
                String line = packet.type + " " + (16 + packet.payload.length) + " bytes";
                if (line.equals(last)) {
                    repeats++;
                    continue;
                }
                if (repeats > 0) {
                    System.out.println("  (and " + repeats + " more alike)");
                }
                System.out.println("device received: " + line);
                last = line;
                repeats = 0;
            }
        }
        if (repeats > 0) {
            System.out.println("  (and " + repeats + " more alike)");
        }
        service.destroy();
        System.out.println("service stopped; screen capture running: " + capture.isRunning());
    }
}
