/*
 * Shows the parameter page in a WebView and answers its bridge calls with localized labels and the
 * physical screen size and refresh rate as JSON; going back is the only action the page can
 * trigger.
 */
package com.brilatec.brilatec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilatec.brilatec.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ParamActivity extends Activity {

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
        webview.loadUrl("file:///android_asset/param.html");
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
        // Labels for the screen-info section, looked up from string resources for the current
        // locale.
        result.put("title", getResources().getString(R.string.title_parameter));
        result.put("screen_info", getResources().getString(R.string.screen_info));
        result.put("screen_width", getResources().getString(R.string.screen_width));
        result.put("screen_height", getResources().getString(R.string.screen_height));
        result.put("screen_rate", getResources().getString(R.string.screen_rate));

        return result.toString();
    }


    @JavascriptInterface
    public String onGetData() throws JSONException {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize reports the full panel including system bars, in the current orientation,
        // giving for example {"phone": {"width": 1080, "height": 2400, "rate": "60"}}.
        getWindowManager().getDefaultDisplay().getRealSize(size);

        JSONObject phone = new JSONObject();
        phone.put("width", size.x);
        phone.put("height", size.y);
        // The refresh rate is truncated by the int cast, so 59.94 Hz is sent as "59", and it goes
        // out as text while width and height stay numbers.
        phone.put("rate", String.valueOf((int) display.getRefreshRate()));
        JSONObject result = new JSONObject();
        result.put("phone", phone);

        return result.toString();
    }

    @JavascriptInterface
    public void onClickBack() {
        // Closes this screen and returns to the home page beneath it.
        finish();
    }

}
