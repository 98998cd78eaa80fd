/*
 * Stand-in for the phone's launcher (the host's part only): Robolectric creates the activity that
 * the manifest names as the launcher and this prints what its home page gets from the bridge.
 * Run with: mvn -q test -Dtest=StartApp
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        String name = launchers.get(0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        System.out.println("launcher: " + name);

        WebView web = findWebView(activity.getWindow().getDecorView());
        Object bridge = shadowOf(web).getJavascriptInterface("$android");
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        for (String call : new String[]{"onGetLang", "onGetData", "onCheckPrivacyPolicy"}) {
            Method method = bridge.getClass().getMethod(call);
            System.out.println(call + ": " + method.invoke(bridge));
        }
    }

    static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
