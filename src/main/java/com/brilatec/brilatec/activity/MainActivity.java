/*
 * Hosts the home page WebView and acts as its native bridge. The page pulls label text and feature
 * flags as JSON, checks and records privacy-policy consent in the UserData preferences, and
 * navigates by calling methods that start the other activities. On creation the activity also
 * looks for an attached USB device or accessory and, if mirroring has not started, opens
 * StartAOAActivity to walk through the prompts that begin it. Service start and stop are bridged
 * too, with toasts reporting the outcome.
 */
package com.brilatec.brilatec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.eldevan.usbmirror.UsbmirrorManager;
import com.brilatec.brilatec.R;
import com.brilatec.brilatec.utils.ServiceUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {

    private WebView webview;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 界面初始化
        onInitView();

        // 检测USB状态
        UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Auto-launches only while mirroring is not yet started, so recreating this activity
        // during a session does not restart the permission flow; either a device or an accessory
        // is enough to trigger it.
        if (!UsbmirrorManager.isStarted()) {
            UsbDevice usbDevice = UsbmirrorManager.getUsbDevice(mUsbManager);
            if (usbDevice != null || UsbmirrorManager.getUsbAccessory(mUsbManager) != null) {
                Intent intent = new Intent(this, StartAOAActivity.class);
                startActivity(intent);
            }
        }
    }

    // 初始化界面
    protected void onInitView() {
        // 设置界面
        setContentView(R.layout.activity_webview);

        // 设置控件
        webview = this.findViewById(R.id.web_view);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl("file:///android_asset/index.html");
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
        // Returns the home page labels keyed by name, each resolved from string resources for the
        // current locale, as one JSON string.
        JSONObject result = new JSONObject();
        result.put("app_name", getResources().getString(R.string.app_name));
        result.put("subtitle", getResources().getString(R.string.subtitle_quick_function));
        result.put("title_setting", getResources().getString(R.string.title_setting));
        result.put("title_setting_info", getResources().getString(R.string.title_setting_info));
        result.put("title_parameter", getResources().getString(R.string.title_parameter));
        result.put("title_parameter_info", getResources().getString(R.string.title_parameter_info));
        result.put("title_upgrade", getResources().getString(R.string.title_upgrade));
        result.put("title_upgrade_info", getResources().getString(R.string.title_upgrade_info));
        result.put("title_about", getResources().getString(R.string.title_about));
        result.put("title_about_info", getResources().getString(R.string.title_about_info));
        result.put("title_transmission", getResources().getString(R.string.title_transmission));
        result.put("title_transmission_info", getResources().getString(R.string.title_transmission_info));
        result.put("title_service_start", getResources().getString(R.string.title_service_start));
        result.put("title_service_start_info", getResources().getString(R.string.title_service_start_info));
        result.put("title_service_stop", getResources().getString(R.string.title_service_stop));
        result.put("title_service_stop_info", getResources().getString(R.string.title_service_stop_info));
        result.put("privacy_policy", getResources().getString(R.string.privacy_policy));
        result.put("accept", getResources().getString(R.string.accept));
        result.put("refuse", getResources().getString(R.string.refuse));

        return result.toString();
    }

    @JavascriptInterface
    public String onGetData() throws JSONException {
        String language = Locale.getDefault().getLanguage();
        JSONObject result = new JSONObject();
        // Feature switches for the page: setting, parameter, upgrade and about are always enabled,
        // while transmission and service start and stop are always reported false. is_lang_cn
        // matches any locale whose language code is zh.
        result.put("is_lang_cn", language.equals("zh"));
        result.put("enable_setting", true);
        result.put("enable_parameter", true);
        result.put("enable_upgrade", true);
        result.put("enable_about", true);
        result.put("enable_transmission", false);
        result.put("enable_service_start", false);
        result.put("enable_service_stop", false);

        return result.toString();
    }

    @JavascriptInterface
    public String onCheckPrivacyPolicy() {
        // 获取SharedPreferences对象
        SharedPreferences sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE);
        // Returns the stored flag as the text "true" or "false", defaulting to "false" when the
        // key was never written, so a first launch reads as not yet accepted.
        return sharedPreferences.getString("is_accept_privacy_policy", "false");
    }

    @JavascriptInterface
    public String onAcceptPrivacyPolicy() {
        // 获取SharedPreferences对象
        SharedPreferences sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored as the string "true", matching the string onCheckPrivacyPolicy reads back; apply
        // updates the in-memory value at once and writes to disk in the background, and the empty
        // return just gives the page a value.
        editor.putString("is_accept_privacy_policy", "true");
        editor.apply();
        return "";
    }

    @JavascriptInterface
    public String onRefusePrivacyPolicy() {
        // Closes every activity in this task and then ends the process, so refusing consent exits
        // the app entirely; System.exit does not return, so the empty string is never delivered.
        finishAffinity();
        System.exit(0);
        return "";
    }

    @SuppressLint("MissingPermission")
    @JavascriptInterface
    public void onClickSetting() {
        // Each onClick method just opens the matching screen with no extras, so the target screens
        // read whatever state they need themselves.
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    @JavascriptInterface
    public void onClickParam() {
        Intent intent = new Intent(this, ParamActivity.class);
        startActivity(intent);
    }

    @JavascriptInterface
    public void onClickUpdate() {
        Intent intent = new Intent(this, UpdateActivity.class);
        startActivity(intent);
    }

    @JavascriptInterface
    public void onClickAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    @JavascriptInterface
    public void onClickTransmission() {
        Intent intent = new Intent(this, TransmissionActivity.class);
        startActivity(intent);
    }


    // 启动服务
    @SuppressLint("MissingPermission")
    @JavascriptInterface
    public void onClickServiceStart() {
        // 检测设备是否连接
        UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Same device-or-accessory test as in onCreate but without the isStarted check, so
        // pressing start while mirroring is running still opens StartAOAActivity.
        UsbDevice usbDevice = UsbmirrorManager.getUsbDevice(mUsbManager);
        if (usbDevice == null && UsbmirrorManager.getUsbAccessory(mUsbManager) == null) {
            Toast.makeText(this, "没有连接设备", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, StartAOAActivity.class);
        startActivity(intent);
        // The success toast only confirms that StartAOAActivity was launched; the service itself
        // starts later, after the user grants the screen-capture request there.
        Toast.makeText(this, "服务启动成功", Toast.LENGTH_SHORT).show();
    }

    // 停止服务
    @JavascriptInterface
    public void onClickServiceStop() {
        // 停止服务
        if (ServiceUtil.Stop(this))
            Toast.makeText(this, "服务停止成功", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, "服务停止失败", Toast.LENGTH_SHORT).show();
    }


}
