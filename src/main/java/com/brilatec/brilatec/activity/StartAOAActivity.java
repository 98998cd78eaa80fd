/*
 * Runs an untitled, unanimated activity that walks the user through the system prompts needed
 * before mirroring, then starts UsbmirrorService with the screen-capture grant. Each step is
 * chained through onActivityResult, keyed by request code: the battery-optimization prompt comes
 * first, then the media-projection request, and the projection result launches the service and
 * closes the activity. A broadcast receiver registered for the activity's whole lifetime also
 * closes it when certain mirroring state actions arrive.
 */
package com.brilatec.brilatec.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;

import com.brilatec.brilatec.service.UsbmirrorService;
import com.brilatec.brilatec.utils.ServiceUtil;

import java.util.Objects;

public class StartAOAActivity extends Activity {
    /**
     *  常量定义
     */
    public static final int PERMISSION_RECORD = 10;
    /**
     * Request codes double as step identifiers in onActivityResult and must stay distinct, or one
     * prompt's result would be routed into another step.
     */
    public static final int PERMISSION_AUDIO = 1;
    public static final int PERMISSION_BATTERY = 2;
    // 注册服务
    protected BroadcastReceiver mReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before any content is set; the zero transition removes the
        // opening animation so only the system dialogs appear.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(0, 0);
        // 注册服务
        registerReceiver();
        // 开始获取权限
        checkBatteryOptimizations();
    }

    @Override
    public void onDestroy() {
        // Unregisters only when a receiver exists, since unregistering one that was never
        // registered throws IllegalArgumentException.
        super.onDestroy();
        if (null != mReceiver) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the real prompts and from the direct calls in the check methods both land
        // here. The audio branch leads into the battery step; the battery branch ignores
        // resultCode, so the projection request follows whether or not the exemption was granted.
        switch (requestCode) {
            // 允许麦克风获取
            case PERMISSION_AUDIO:
                checkBatteryOptimizations();
                break;
            // 关闭节电模式
            case PERMISSION_BATTERY:
                requestMediaProjection();
                break;
            // 允许录屏类型
            case PERMISSION_RECORD:
                // Without result data there is nothing to hand to the service, so it starts only
                // when data is present; either way the activity finishes, as it does for any
                // unknown request code.
                if (data != null) {
                    startService(resultCode, data);
                }
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // A NoSuchMethodError from the superclass call is printed and swallowed so the audio
            // result is still handled.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }

        if (requestCode == PERMISSION_AUDIO) {
            int result = -1;
            // An empty grant array, as when the prompt is interrupted, is treated as -1, the value
            // of PERMISSION_DENIED; the result is then fed into onActivityResult as the
            // PERMISSION_AUDIO step.
            if (grantResults.length > 0) {
                result = grantResults[0];
            }
            onActivityResult(PERMISSION_AUDIO, result, null);
        }
    }

    // 注册服务广播
    public void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // requireNonNull throws if a broadcast arrives without an action. OPENED is in the
                // filter but falls to the default case, so only started, stopped, closed and
                // invalid close the activity.
                switch (Objects.requireNonNull(intent.getAction())) {
                    case "ACTION_USBMIRROR_STARTED":
                    case "ACTION_USBMIRROR_STOPPED":
                    case "ACTION_USBMIRROR_CLOSED":
                    case "ACTION_USBMIRROR_INVALID":
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_USBMIRROR_OPENED");
        intentFilter.addAction("ACTION_USBMIRROR_CLOSED");
        intentFilter.addAction("ACTION_USBMIRROR_STARTED");
        intentFilter.addAction("ACTION_USBMIRROR_STOPPED");
        intentFilter.addAction("ACTION_USBMIRROR_INVALID");
        // The flag-taking overload exists from Android 13; RECEIVER_EXPORTED lets broadcasts of
        // these actions from other apps reach this receiver as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(mReceiver, intentFilter);
        }
    }


    // 权限获取
    // 获取麦克风权限
    @SuppressLint("ObsoleteSdkInt")
    public void checkAudioPermissions() {
        // When the microphone is already granted, or the platform predates runtime permissions,
        // the step is reported straight away as RESULT_CANCELED, which moves on to the battery
        // step just as a denial would.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.RECORD_AUDIO};
                requestPermissions(permissions, PERMISSION_AUDIO);
                return;
            }
        }
        onActivityResult(PERMISSION_AUDIO, Activity.RESULT_CANCELED, null);
    }

    // 关闭节电模式
    @SuppressLint("ObsoleteSdkInt")
    public void checkBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Starts false, so if PowerManager is unavailable the exemption prompt is still shown on
        // Android 6 and later; if the app is already exempt, or the platform is older, the prompt
        // is skipped by reporting PERMISSION_BATTERY directly.
        boolean isIgnoringBatteryOptimizations = false;
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        if (!isIgnoringBatteryOptimizations) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent callIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The package URI names this app, so the system dialog asks about exempting this
                // app specifically.
                callIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(callIntent, PERMISSION_BATTERY);
            } else {
                onActivityResult(PERMISSION_BATTERY, RESULT_CANCELED, null);
            }
        } else {
            onActivityResult(PERMISSION_BATTERY, RESULT_CANCELED, null);
        }
    }

    // 请求投屏类型
    public void requestMediaProjection() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Opens the system screen-capture consent dialog; its result code and data intent arrive
        // only through onActivityResult and are what startService forwards to the service.
        Intent mIntent = manager.createScreenCaptureIntent();
        startActivityForResult(mIntent, PERMISSION_RECORD);
    }

    // 启动服务
    public void startService(int resultCode, Intent resultData) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Density comes from the default display; width and height are added only when a custom
        // resolution was saved, otherwise no size extras are sent.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        SharedPreferences sharedPreferences = getSharedPreferences("MirrorPrefs", MODE_PRIVATE);
        boolean is_custom = sharedPreferences.getBoolean("mirror_resolution_custom", false);
        int mirror_width = sharedPreferences.getInt("mirror_resolution_width", 720);
        int mirror_height = sharedPreferences.getInt("mirror_resolution_height", 1280);

        Intent startIntent = new Intent(this, UsbmirrorService.class);
        startIntent.putExtra("media_projection_result_code", resultCode);
        startIntent.putExtra("media_projection_result_data", resultData);
        startIntent.putExtra("media_projection_density_dpi", metrics.densityDpi);
        // 自定义分辨率
        if (is_custom) {
            startIntent.putExtra("mirror_width", mirror_width);
            startIntent.putExtra("mirror_height", mirror_height);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // startForegroundService is used from Android 8 and plain startService before it;
            // either way the same intent is then passed to ServiceUtil.SetIntent.
            startForegroundService(startIntent);
        }
        else {
            startService(startIntent);
        }
        ServiceUtil.SetIntent(startIntent);
    }

}
