/*
 * Evaluates a script in a WebView from any thread by posting to the activity's UI thread,
 * prefixing javascript: and ignoring both the result and any exception.
 */
package com.brilatec.brilatec.utils;

import android.app.Activity;
import android.webkit.WebView;

public class WebviewUtil {

    public static void runJavascript(Activity activity, WebView webview, String script) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String js = "javascript:"+script;
                    webview.evaluateJavascript(js, null);
                } catch (Exception e) {

                }
            }
        });
    }
}
