/*
 * Streams a fixed set of prerecorded video and audio frames over a USB mirror connection, and a
 * local web page controls it. onCreate loads up to 50 video and 50 audio frames from assets,
 * registers a listener with UsbmirrorManager and builds the WebView. The page then calls the
 * $android methods to start, stop or leave. onClickStart opens the connection, the result comes
 * back through onOpened into onOpenedDevice, and only a successful open starts a
 * TransmissionThread. The thread and the activity share mVideoFrames, mAudioFrames and
 * mTransmissionThread.
 */
package com.brilatec.brilatec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.eldevan.usbmirror.UsbmirrorManager;
import com.brilatec.brilatec.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TransmissionActivity extends Activity {

    /**
     * Background sender that loops over the loaded frames, pushing each video frame and then the
     * audio frame at the same index.
     */
    class TransmissionThread extends Thread {
        /**
         * Volatile so that a stopThread call from another thread is seen by the loop. The flag is
         * read only before each full pass, so a stop takes effect only after the current pass
         * ends, which is up to about 5 seconds with 50 frames.
         */
        private volatile boolean running = true;

        @Override
        public void run() {
            while (running) {

                for (int i = 0; i < mVideoFrames.size(); i++) {
                    UsbmirrorManager.sendVideoData(mVideoFrames.get(i));
                    UsbmirrorManager.sendAudioData(mAudioFrames.get(i));

                    // At 100 ms per pair, 50 pairs make one pass of about 5 seconds before the
                    // pass repeats. An interrupt during the sleep ends the thread with a
                    // RuntimeException.
                    try {
                        // 模拟一些工作，每秒发送10次数据
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        public void stopThread() {
            running = false;
        }
    }

    private WebView webview;

    /**
     * Null when no stream is running. It is replaced on each successful open and cleared by
     * onClickStop.
     */
    protected TransmissionThread mTransmissionThread = null;

    /**
     * Both lists are filled once in onCreate and only read afterwards by the sender thread.
     */
    protected List<byte[]> mVideoFrames;
    protected List<byte[]> mAudioFrames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AssetManager assetManager = getAssets();
        // 读取所有视频数据帧
        mVideoFrames = new ArrayList<>();
        // Files are numbered 1 to 50. A file that fails to open or read is logged and skipped, so
        // the list can hold fewer than 50 entries.
        for (int i = 1; i <= 50; i++) {
            String filename = "frames/video_frame_" + i + ".data";
            try (InputStream is = assetManager.open(filename);
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns -1, so each frame is held whole
                // whatever its size.
                while ((len = is.read(buf)) != -1) {
                    buffer.write(buf, 0, len);
                }
                byte[] data = buffer.toByteArray();
                mVideoFrames.add(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 读取所有音频数据帧
        mAudioFrames = new ArrayList<>();
        for (int i = 1; i <= 50; i++) {
            String filename = "frames/audio_frame_" + i + ".data";
            try (InputStream is = assetManager.open(filename);
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    buffer.write(buf, 0, len);
                }
                byte[] data = buffer.toByteArray();
                mAudioFrames.add(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only onOpened is acted on; the other callbacks are left empty.
        UsbmirrorManager.init(this, new UsbmirrorManager.InitListener() {
            @Override
            public void onOpened(Boolean isOpened, String error) {
                onOpenedDevice(isOpened, error);
            }

            @Override
            public void onStarted(Boolean isStarted, String error) {

            }

            @Override
            public void onCommand(String action, byte[] data) {

            }

            @Override
            public void onClosed() {

            }

            @Override
            public void onStopped() {
            }
        });

        onInitView();
    }

    /**
     * The second setWebChromeClient call replaces the first, so the client in effect is the one
     * that forwards page console messages to logcat.
     */
    protected void onInitView() {
        setContentView(R.layout.activity_webview);

        webview = findViewById(R.id.web_view);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl("file:///android_asset/transmission.html");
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

        // Exposes this activity's @JavascriptInterface methods to the page's JavaScript under the
        // name $android.
        webview.addJavascriptInterface(this, "$android");
    }

    /**
     * Returns the page's labels as a JSON string with keys title, start and stop, taken from
     * string resources. A failure is logged, and the keys put so far are still returned.
     */
    @JavascriptInterface
    public String onGetLang() {
        JSONObject o = new JSONObject();
        try {
            o.put("title", getResources().getString(R.string.title_transmission));
            o.put("start", getResources().getString(R.string.start));
            o.put("stop", getResources().getString(R.string.stop));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    @JavascriptInterface
    public void onClickBack() {
        finish();
    }

    /**
     * Only signals the sender, which still finishes its current pass before it exits.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends the transmission.
        if (mTransmissionThread != null) {
            mTransmissionThread.stopThread();
        }
    }

    @JavascriptInterface
    public void onClickStop() {
        // Stops the sender before closing the connection, so no frames are pushed after close is
        // requested.
        if(mTransmissionThread != null) {
            mTransmissionThread.stopThread();
            mTransmissionThread = null;
        }

        UsbmirrorManager.close();

        Toast.makeText(this, "停止传输", Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void onClickStart() {
        // Any open connection is closed first, so the isOpened check below sees the state after
        // closing.
        UsbmirrorManager.close();

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbDevice device = UsbmirrorManager.getUsbDevice(usbManager);
        UsbAccessory accessory = UsbmirrorManager.getUsbAccessory(usbManager);
        // Opens only when a USB device or accessory is found. The outcome is reported later
        // through onOpened to onOpenedDevice.
        if(!UsbmirrorManager.isOpened() && (device != null || accessory != null)) {
            // 打开连接
            UsbmirrorManager.open();

            Toast.makeText(this, "开始传输", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "请先连接设备", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by the init listener after an open attempt. On success it sends the display data and
     * starts a fresh sender.
     */
    public void onOpenedDevice(Boolean isOpened, String error)
    {
        if(isOpened) {
            // 发送显示参数
            UsbmirrorManager.sendDisplayData(1080, 1920, 0);

            // A second open (start pressed again) replaces the stream, so the old one is stopped.
            if (mTransmissionThread != null) {
                mTransmissionThread.stopThread();
            }
            mTransmissionThread = new TransmissionThread();
            mTransmissionThread.start();

        } else {
            // On either permission error, open is called again; any other error is ignored.
            if(error.equals("ERROR_USB_DEVICE_NOT_PERMISSION") ||
                    error.equals("ERROR_USB_ACCESSORY_NOT_PERMISSION")) {
                UsbmirrorManager.open();
            }
        }
    }
}
