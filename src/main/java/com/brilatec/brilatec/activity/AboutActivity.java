/*
 * Shows the bundled about page in a WebView and answers its JavaScript calls with localized
 * labels, the app version and a Chinese-locale flag. onCreate builds an UpdateApp tied to a
 * main-looper Handler before the page loads, and onDestroy releases it. The page reaches this
 * activity through the $android bridge object, and each bridge method returns a JSON string for
 * the page script to parse.
 */
package com.brilatec.brilatec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brilatec.brilatec.R;
import com.brilatec.brilatec.bean.UpdateBean;
import com.brilatec.brilatec.update.UpdateApp;
import com.brilatec.brilatec.utils.ApplicationUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends Activity {

    /**
     * Null until onCreate runs, which is why onDestroy checks for null before calling destroy.
     */
    private UpdateApp mUpdate = null;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread posts it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 创建更新对象
        mUpdate = new UpdateApp(this, mHandler);

        // 界面初始化
        onInitView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUpdate != null)
            mUpdate.destroy();
    }

    // 初始化界面
    protected void onInitView() {
        // 设置界面
        setContentView(R.layout.activity_webview);

        // 设置控件
        webview = this.findViewById(R.id.web_view);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl("file:///android_asset/about.html");
        // Replaces the plain client set just above; this one forwards the page's console output to
        // logcat under the tag console.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d("console", message);
            }
        });
        // Settings are applied after loadUrl but within the same UI-thread call, before the page
        // script has had a chance to run.
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        // 添加JavaScript接口
        webview.addJavascriptInterface(this, "$android");
    }

    @JavascriptInterface
    public String onGetLang() throws JSONException {
        // Bridge methods run on a WebView background thread, not the UI thread; this one builds a
        // flat object of label strings resolved for the current locale, such as {"title": ...,
        // "app_name": ...}, and returns it as text.
        JSONObject result = new JSONObject();
        result.put("title", getResources().getString(R.string.title_about));
        result.put("subtitle", getResources().getString(R.string.subtitle_version_policy));
        result.put("app_name", getResources().getString(R.string.app_name));
        result.put("app_info", getResources().getString(R.string.app_info));
        result.put("version_current", getResources().getString(R.string.version_current));
        result.put("version_check", getResources().getString(R.string.version_check));
        result.put("privacy_policy", getResources().getString(R.string.privacy_policy));
        result.put("company_statement", getResources().getString(R.string.company_statement));

        return result.toString();
    }

    @JavascriptInterface
    public String onGetData() throws JSONException {
        // is_lang_cn is true only for the bare language code zh, so both mainland and Taiwan
        // Chinese locales count; the page receives {"data": {"is_lang_cn": ...}, "info":
        // {"version": ...}}.
        String language = Locale.getDefault().getLanguage();
        JSONObject info = new JSONObject();
        info.put("version", ApplicationUtil.getVersionName(this));
        JSONObject data = new JSONObject();
        data.put("is_lang_cn", language.equals("zh"));
        JSONObject result = new JSONObject();
        result.put("data", data);
        result.put("info", info);

        return result.toString();
    }

    @JavascriptInterface
    public void onClickBack() {
        // Lets the page's back button close this screen and return to the activity beneath it.
        finish();
    }

    @JavascriptInterface
    public void onClickCheckVersion() {
        // The check answers on the main looper; a version other than the installed one goes on to
        // confirm and download.
        mUpdate.check(new UpdateApp.CheckCallback() {
            @Override
            public void Completed(UpdateBean updateBean) {
                if (!ApplicationUtil.getVersionName(AboutActivity.this).equals(updateBean.getAPK_VER()))
                    mUpdate.start();
                else
                    Toast.makeText(AboutActivity.this, R.string.tips_latest_version, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void Failed(CharSequence msg) {
                Toast.makeText(AboutActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
