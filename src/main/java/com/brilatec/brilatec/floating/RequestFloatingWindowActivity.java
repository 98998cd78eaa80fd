/*
 * Gets permission to draw over other apps, then adds a one-character, nearly transparent overlay
 * window that takes no input. onCreate calls requestPermission, which has two outcomes. If the
 * permission is missing, it asks the user through TipsDialog and the system overlay settings
 * screen. Otherwise, including below Android M where no check is made, it calls onActivityResult
 * directly with REQUEST_FLOAT. onActivityResult adds the overlay only when the permission is now
 * held, and it finishes the activity either way.
 */
package com.brilatec.brilatec.floating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilatec.brilatec.R;
import com.brilatec.brilatec.view.TipsDialog;

public class RequestFloatingWindowActivity extends Activity {
    final int REQUEST_FLOAT = 0x0014;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Passing zero for both animations removes the enter and exit transition, so the activity
        // opens without a visible animation.
        overridePendingTransition(0,0);

        requestPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_FLOAT:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // If the user comes back from settings without granting the permission, this
                    // break skips openFloatingWindow but still reaches finish() below.
                    if(!Settings.canDrawOverlays(this)){
                        //没有悬浮窗权限
                        break;
                    }
                }
                openFloatingWindow();
                break;
            default:
                // Results for any other request code return early, without finishing the activity.
                return;
        }
        finish();
    }

    protected void requestPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(this)) {
                confirmAction();
                return;
            }
        }
        // Sends the same request code as the settings screen would, so both paths share the
        // permission check and finish logic. The null intent does no harm because the
        // REQUEST_FLOAT branch reads only the code.
        onActivityResult(REQUEST_FLOAT, 0, null);
    }

    protected void confirmAction() {
        TipsDialog.simple(this, getString(R.string.tips_permission_float), new TipsDialog.Callback() {
            @Override
            public void onClick() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_FLOAT);
                }
            }

            @Override
            public void onCancel() {
                // Declining the dialog closes the activity without adding an overlay.
                finish();
            }
        });
    }

    protected void openFloatingWindow() {
        TextView view = new TextView(this);
        view.setText(" ");
        // An alpha of 0.01 keeps the view attached to the window manager while it stays
        // practically invisible.
        view.setAlpha(0.01f);

        WindowManager mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type =  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        params.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE plus NOT_TOUCHABLE let all key and touch input pass through to whatever
        // lies under the overlay.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.alpha = 1.0f;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWm.addView(view, params);
    }
}
