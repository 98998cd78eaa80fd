/*
 * Runs the in-app package update. check fetches the version JSON from the URL that
 * UsbmirrorManager supplies, parses it into an UpdateBean and keeps the result. start then asks
 * for confirmation, downloads the APK into the cache directory, asks again and opens the system
 * installer on that file. HTTP callbacks are re-posted onto the supplied Handler before they touch
 * dialogs or the caller's callback, so that handler must run on a thread that can show UI. start
 * throws unless an earlier check succeeded, and destroy dismisses the loading dialog.
 */
package com.brilatec.brilatec.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.eldevan.usbmirror.UsbmirrorManager;
import com.brilatec.brilatec.R;
import com.brilatec.brilatec.bean.UpdateBean;
import com.brilatec.brilatec.utils.ApplicationUtil;
import com.brilatec.brilatec.utils.HttpUtil;
import com.brilatec.brilatec.view.ConfirmDialog;
import com.brilatec.brilatec.view.LoadingDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

import okhttp3.Response;

public class UpdateApp {

    private Context mContext = null;
    private Handler mHandler = null;
    private LoadingDialog mLoading = null;
    /**
     * Set only by a successful check, and read by start. A failed check leaves the previous value
     * in place.
     */
    private UpdateBean mUpdateInfo = null;

    /**
     * Each path through check ends in exactly one of these two calls, and the call is always
     * posted on mHandler.
     */
    public interface CheckCallback {
        void Completed(UpdateBean updateBean);
        void Failed(CharSequence msg);
    }

    public UpdateApp(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mLoading = new LoadingDialog(mContext);
    }

    public void destroy() {
        if (mLoading != null) {
            mLoading.dismiss();
        }
    }

    public void check(CheckCallback callback) {
        String url = UsbmirrorManager.getJsonUrl();
        if (TextUtils.isEmpty(url)) {
            // An empty URL is treated as a disconnected device and reported with
            // tips_disconnected_device, without any network request.
            mHandler.post(() -> callback.Failed(mContext.getResources().getText(R.string.tips_disconnected_device)));
            return;
        }

        HttpUtil.get(url, new HttpUtil.Callback() {
            @Override
            public void success(byte[] body, long length, Response res) {
                mHandler.post(() -> {
                    try {
                        // The body is decoded as UTF-8. A null parse result and any parse
                        // exception are both reported as error_get_version.
                        UpdateBean updateBean = JSON.parseObject(new String(body, StandardCharsets.UTF_8), UpdateBean.class);
                        if(updateBean != null) {
                            mUpdateInfo = updateBean;
                            callback.Completed(updateBean);
                        } else {
                            callback.Failed(mContext.getResources().getText(R.string.error_get_version));
                        }
                    } catch (Exception ignored) {
                        callback.Failed(mContext.getResources().getText(R.string.error_get_version));
                    }
                });
            }

            @Override
            public void fail(Exception e) {
                mHandler.post(() -> callback.Failed(mContext.getResources().getText(R.string.error_network)));
            }
        });
    }

    public void start() {
        if(mUpdateInfo == null) {
            // Calling start before a successful check is a programming error and fails at once.
            throw new IllegalStateException("Please action version check");
        }
        confirmDownloadApk(mUpdateInfo);
    }

    private void confirmDownloadApk(UpdateBean updateBean) {
        ConfirmDialog.simple(mContext, mContext.getResources().getString(R.string.confirm_update_version),
                mContext.getResources().getString(R.string.ok), mContext.getResources().getString(R.string.cancel),
                new ConfirmDialog.onYesOnClickListener() {
                    @Override
                    public void onYesClick() {
                        mHandler.post(() -> {
                            String state = Environment.getExternalStorageState();
                            // The download goes ahead only when external storage reports
                            // MEDIA_MOUNTED. Otherwise a long toast is shown and nothing is
                            // fetched.
                            if (state.equals(Environment.MEDIA_MOUNTED)) {
                                actionDownloadApk(updateBean.getAPK_URL());
                            } else {
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.tips_permission_sd), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }, new ConfirmDialog.onNoClickListener() {
                    @Override
                    public void onNoClick() {
                        mHandler.post(() -> {

                        });
                    }
                });
    }

    private void actionDownloadApk(String apkUrl) {
        mHandler.post(() -> {
            mLoading.setTip(mContext.getResources().getString(R.string.download_ing));
            mLoading.show();
        });

        // The file name is the application id plus ".apk" in getCacheDir(), for example
        // "com.x.apk". actionInstallApk rebuilds this same path, so the two must stay in step.
        HttpUtil.download(apkUrl, mContext.getCacheDir(),
                ApplicationUtil.getApplicationId(mContext) + ".apk",
                new HttpUtil.Callback() {
                    @Override
                    public void success(byte[] body, long length, Response res) {
                        mHandler.post(() -> {
                            mLoading.hide();
                            // The bytes in body are not used here, because the installer reads the
                            // file that download saved.
                            confirmInstallApk();
                        });
                    }
                    @Override
                    public void fail(Exception e) {
                        mHandler.post(() -> {
                            mLoading.hide();
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    private void confirmInstallApk() {
        ConfirmDialog.simple(mContext, mContext.getResources().getString(R.string.confirm_downloaded_install),
                mContext.getResources().getString(R.string.ok), mContext.getResources().getString(R.string.cancel),
                new ConfirmDialog.onYesOnClickListener() {
                    @Override
                    public void onYesClick() {
                        mHandler.post(() -> actionInstallApk());
                    }
                }, new ConfirmDialog.onNoClickListener() {
                    @Override
                    public void onNoClick() {
                    }
                });
    }

    private void actionInstallApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String name = ApplicationUtil.getApplicationId(mContext) + ".apk";
        // The authority is the application id plus ".fileprovider", for example
        // "com.x.fileprovider". It must match a FileProvider declared in the manifest that exposes
        // the cache directory, or getUriForFile throws IllegalArgumentException.
        String authority = ApplicationUtil.getApplicationId(mContext) + ".fileprovider";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri content_url = FileProvider.getUriForFile(mContext, authority,
                    new File(mContext.getCacheDir(), name));
            intent.setDataAndType(content_url, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(mContext.getCacheDir(), name)),
                    "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }
}
