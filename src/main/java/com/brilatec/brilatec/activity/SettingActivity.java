/*
 * Shows the display-settings page in a WebView and connects it to two stores: mirroring options
 * held by UsbmirrorManager, read and changed through its static getters and setters, and a custom
 * mirror resolution saved in the MirrorPrefs preferences. onGetData gathers connection state,
 * feature switches and current values into one JSON object for the page, and the onChange methods
 * write single values back. The saved resolution is not applied here; StartAOAActivity reads the
 * same keys when it next starts the mirroring service.
 */
package com.brilatec.brilatec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldevan.usbmirror.UsbmirrorManager;
import com.brilatec.brilatec.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class SettingActivity extends Activity {

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 界面初始化
        onInitView();
    }


    // 初始化界面
    protected void onInitView() {
        // 设置界面
        setContentView(R.layout.activity_webview);

        // 设置控件
        webview = this.findViewById(R.id.web_view);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl("file:///android_asset/setting.html");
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
        JSONObject result = new JSONObject();
        // Labels for every control on the settings page, including the tip texts, resolved for the
        // current locale.
        result.put("title", getResources().getString(R.string.title_setting));
        result.put("subtitle", getResources().getString(R.string.subtitle_display_preference));
        result.put("vertical_mode", getResources().getString(R.string.vertical_mode));
        result.put("vertical_mode_info", getResources().getString(R.string.vertical_mode_info));
        result.put("vertical_auto_revolve", getResources().getString(R.string.vertical_auto_revolve));
        result.put("vertical_auto_revolve_info", getResources().getString(R.string.vertical_auto_revolve_info));
        result.put("full_mode", getResources().getString(R.string.full_mode));
        result.put("full_mode_info", getResources().getString(R.string.full_mode_info));
        result.put("mirror_resolution", getResources().getString(R.string.mirror_resolution));
        result.put("custom", getResources().getString(R.string.custom));
        result.put("width", getResources().getString(R.string.width));
        result.put("height", getResources().getString(R.string.height));
        result.put("auto", getResources().getString(R.string.auto));
        result.put("ok", getResources().getString(R.string.ok));
        result.put("cancel", getResources().getString(R.string.cancel));
        result.put("tips", getResources().getString(R.string.tips));
        result.put("tips_connected_device", getResources().getString(R.string.tips_connected_device));
        result.put("tips_effect_restart", getResources().getString(R.string.tips_effect_restart));
        result.put("tips_custom_resolutions", getResources().getString(R.string.tips_custom_resolutions));

        return result.toString();
    }

    @JavascriptInterface
    public String onGetData() throws JSONException {
        JSONObject state = new JSONObject();
        // connected reflects whether UsbmirrorManager reports an open session at the moment the
        // page asks; the page only sees a change if it calls again.
        state.put("connected", UsbmirrorManager.isOpened());
        SharedPreferences sharedPreferences = getSharedPreferences("MirrorPrefs", MODE_PRIVATE);
        // Same keys and defaults that StartAOAActivity.startService reads, so with nothing saved
        // the page shows custom off at 720 by 1280, and a service launch then passes no size
        // extras.
        boolean mirror_resolution_custom = sharedPreferences.getBoolean("mirror_resolution_custom", false);
        int mirror_resolution_width = sharedPreferences.getInt("mirror_resolution_width", 720);
        int mirror_resolution_height = sharedPreferences.getInt("mirror_resolution_height", 1280);
        JSONObject enables = new JSONObject();
        // The custom-resolution control is always reported disabled to the page, while the saved
        // values are still sent under settings.
        enables.put("enable_mirror_resolution", false);
        JSONObject settings = new JSONObject();
        // resolution comes from UsbmirrorManager and is separate from the custom width and height
        // kept in MirrorPrefs.
        settings.put("resolution", UsbmirrorManager.getMirrorResolution());
        settings.put("verticalMode", UsbmirrorManager.getVerticalMode());
        settings.put("verticalAutoRevolve", UsbmirrorManager.getVerticalAutoRevolve());
        settings.put("fullMode", UsbmirrorManager.getFullMode());
        settings.put("mirror_resolution_custom", mirror_resolution_custom);
        settings.put("mirror_resolution_width", mirror_resolution_width);
        settings.put("mirror_resolution_height", mirror_resolution_height);
        JSONObject result = new JSONObject();
        result.put("state", state);
        result.put("enables", enables);
        result.put("settings", settings);

        return result.toString();
    }

    @JavascriptInterface
    public void onClickBack() {
        finish();
    }

    @JavascriptInterface
    public void onChangeVerticalMode(String mode) {
        // The page passes this mode as text, so it is parsed here; a non-numeric value makes
        // parseInt throw NumberFormatException and nothing is set. The two methods below take an
        // int directly.
        UsbmirrorManager.setVerticalMode(Integer.parseInt(mode));
    }

    @JavascriptInterface
    public void onChangeVerticalAutoMode(int mode) {
        UsbmirrorManager.setVerticalAutoRevolve(mode);
    }

    @JavascriptInterface
    public void onChangeFullMode(int mode) {
        UsbmirrorManager.setFullMode(mode);
    }

    @JavascriptInterface
    public void onChangeMirrorResolution(boolean is_custom, int mirror_width, int mirror_height) {
        // 获取SharedPreferences对象
        SharedPreferences sharedPreferences = getSharedPreferences("MirrorPrefs", MODE_PRIVATE);
        // 存储数据
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // All three values go into one edit, so in-memory readers see the flag and both sizes
        // change together; apply persists them in the background, and they take effect the next
        // time StartAOAActivity starts the service.
        editor.putBoolean("mirror_resolution_custom", is_custom);
        editor.putInt("mirror_resolution_width", mirror_width);
        editor.putInt("mirror_resolution_height", mirror_height);
        editor.apply();
    }

}
