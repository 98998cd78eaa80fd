/*
 * Drives a firmware update for the USB mirror device, controlled from a local web page. The page
 * calls the $android methods: onGetLang and onGetData supply labels and connection state, and
 * onLoadPackage asks UpdateFw for a package and pushes the result back through app.onLoadPackage.
 * The two update buttons hand either the checked package's URL or a locally picked file to
 * UpdateFw.start. mInfo links the check to the online update, and each completed update finishes
 * the activity.
 */
package com.brilatec.brilatec.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.eldevan.usbmirror.UsbmirrorManager;
import com.brilatec.brilatec.R;
import com.brilatec.brilatec.bean.UpdateBean;
import com.brilatec.brilatec.update.UpdateFw;
import com.brilatec.brilatec.utils.ApplicationUtil;
import com.brilatec.brilatec.utils.WebviewUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class UpdateActivity extends Activity{

    /**
     * Tags the file-picker request so that onActivityResult can recognise its result.
     */
    private static final int PICK_FILE_REQUEST_CODE = 1000;
    private WebView webview;

    /**
     * Bound to the main looper and handed to UpdateFw.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private UpdateFw mUpdate;
    /**
     * Result of the last check that returned a package. It stays null until onLoadPackage gets
     * one, and onClickOnlineUpdate needs it.
     */
    private UpdateBean mInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUpdate = new UpdateFw(this,mHandler);

        onInitView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the UpdateFw created in onCreate when the screen goes away.
        if (mUpdate != null) {
            mUpdate.destroy();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a successful pick from onClickLocalUpdate that returned an intent.
        // Cancelled picks and other request codes are ignored.
        if (requestCode == PICK_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    // The whole file is read into memory before the update starts, and the
                    // activity closes when the update completes. A read error shows a toast with
                    // the exception message instead.
                    byte[] fileData = readBytesFromFile(uri);
                    mUpdate.start(fileData, new UpdateFw.UpdateCallback(){
                        public void Completed(){
                            finish();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "读取失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Uses the same WebView setup as the transmission screen but loads update.html. The later
     * WebChromeClient, which logs console messages, is the one in effect.
     */
    protected void onInitView() {
        setContentView(R.layout.activity_webview);

        webview = findViewById(R.id.web_view);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl("file:///android_asset/update.html");
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d("console", message);
            }
        });

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        // Makes the annotated methods callable from the page as $android.
        webview.addJavascriptInterface(this, "$android");
    }

    /**
     * Returns the update page's labels as one JSON string keyed by name. A failure is logged, and
     * the keys put so far are still returned.
     */
    @JavascriptInterface
    public String onGetLang() {
        JSONObject o = new JSONObject();
        try {
            o.put("title", getResources().getString(R.string.title_upgrade));
            o.put("product", getResources().getString(R.string.product));
            o.put("version", getResources().getString(R.string.version));
            o.put("date", getResources().getString(R.string.date));
            o.put("tips_disconnected_device", getResources().getString(R.string.tips_disconnected_device));
            o.put("tips_latest_version", getResources().getString(R.string.tips_latest_version));
            o.put("file_select", getResources().getString(R.string.file_select));
            o.put("update_online", getResources().getString(R.string.update_online));
            o.put("update_local", getResources().getString(R.string.update_local));
            o.put("update_start", getResources().getString(R.string.update_start));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Returns the connection state nested under state, for example {"state":{"connected":true}}
     * when UsbmirrorManager reports an open connection.
     */
    @JavascriptInterface
    public String onGetData() {
        JSONObject state = new JSONObject();
        try {
            state.put("connected", UsbmirrorManager.isOpened());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject o = new JSONObject();
        try {
            o.put("state", state);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    @JavascriptInterface
    public void onLoadPackage() {
        Activity context = this;

        // A null info from the check stores nothing and sends nothing to the page.
        mUpdate.check(new UpdateFw.CheckCallback(){
            public void Completed(UpdateBean info) {
                if(info != null) {
                    mInfo = info;
                    // Test mode holds only when TEST_MODE is exactly the string true.
                    boolean testMode = !TextUtils.isEmpty(info.getTEST_MODE()) && info.getTEST_MODE().equals("true");
                    // Both versions are compared as numbers, and a value that fails to parse
                    // counts as 0.
                    long newVersion = 0;
                    try {
                        newVersion = Long.parseLong(info.getFW_DATE());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    long oldVersion = 0;
                    try {
                        oldVersion = Long.parseLong(UsbmirrorManager.getVersion());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // For example, package 120 against device 100 gives isNew true, so latest is
                    // false and allow is true. With both at 100, latest is true and allow depends
                    // on test mode alone.
                    boolean isNew = newVersion > oldVersion;

                    JSONObject o = new JSONObject();
                    try {
                        o.put("product", UsbmirrorManager.getProduct());
                        o.put("version", info.getFW_VER());
                        o.put("date", ApplicationUtil.strToTimeData(info.getFW_DATE()));
                        o.put("latest", !isNew);
                        o.put("allow", isNew || testMode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Hands the result to the page by calling its app.onLoadPackage function with
                    // the JSON object as the argument.
                    WebviewUtil.runJavascript(context, webview, "app.onLoadPackage("+o.toString()+")");
                }
            }
            // A failed check shows its message as a toast and leaves mInfo unchanged.
            public void Failed(CharSequence info) {
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void onClickBack() {
        finish();
    }

    @JavascriptInterface
    public void onClickLocalUpdate() {
        // Lets the user pick any openable file of any type; the result arrives in onActivityResult
        // under PICK_FILE_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
    }

    @JavascriptInterface
    public void onClickOnlineUpdate() {
        // Does nothing until onLoadPackage has stored a package.
        if(mInfo == null) return;

        // Passes the stored package's URL to UpdateFw and closes the activity when the update
        // completes.
        mUpdate.start(mInfo.getFW_URL(), new UpdateFw.UpdateCallback(){
            public void Completed(){
                finish();
            }
        });
    }

    /**
     * Reads everything behind the uri into a byte array in 1024-byte chunks. A null stream from
     * openInputStream is turned into an IOException, which the caller reports with a toast.
     */
    private byte[] readBytesFromFile(Uri uri) throws IOException {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                throw new IOException("无法打开输入流");
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int bytesRead;
            byte[] data = new byte[1024];
            while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, bytesRead);
            }
            return buffer.toByteArray();
        }
    }
}
