/*
 * Runs a firmware update over the mirroring connection. check fetches and parses the same version
 * JSON as UpdateApp. Either start overload confirms with the user, then gets firmware bytes, by
 * downloading them from a URL or taking bytes already in hand. Those bytes go to
 * UsbmirrorManager.updateFW on a worker thread. On success it stops mirroring, shows an attention
 * dialog, and calls the stored UpdateCallback once that dialog is clicked or cancelled. UI work
 * runs through the supplied Handler.
 */
package com.brilatec.brilatec.update;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.eldevan.usbmirror.UsbmirrorManager;
import com.brilatec.brilatec.R;
import com.brilatec.brilatec.bean.UpdateBean;
import com.brilatec.brilatec.utils.HttpUtil;
import com.brilatec.brilatec.view.ConfirmDialog;
import com.brilatec.brilatec.view.LoadingDialog;
import com.brilatec.brilatec.view.TipsDialog;

import java.nio.charset.StandardCharsets;

import okhttp3.Response;

public class UpdateFw {

    private Context mContext = null;
    private Handler mHandler = null;
    private LoadingDialog mLoading = null;
    /**
     * Shared by both start overloads, so each start call replaces the callback from the previous
     * one.
     */
    private UpdateCallback mUpdateCallback = null;

    public interface CheckCallback {
        void Completed(UpdateBean updateBean);
        void Failed(CharSequence msg);
    }

    public interface UpdateCallback {
        void Completed();
    }

    public UpdateFw(Context context, Handler handler) {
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
            // Unlike the HTTP paths, an empty URL calls Failed at once on the caller's thread
            // rather than through mHandler. Every failure here uses error_get_version, including
            // network errors.
            callback.Failed(mContext.getResources().getString(R.string.error_get_version));
            return;
        }

        HttpUtil.get(url, new HttpUtil.Callback() {
            @Override
            public void success(byte[] body, long length, Response res) {
                mHandler.post(() -> {
                    try {
                        // The body is trimmed before parsing. A null parse result is passed to
                        // Completed as it is, so callers must handle a null UpdateBean.
                        UpdateBean updateBean = JSON.parseObject(new String(body, StandardCharsets.UTF_8).trim(), UpdateBean.class);
                        callback.Completed(updateBean);
                    } catch (Exception e) {
                        callback.Failed(mContext.getResources().getString(R.string.error_get_version));
                    }
                });
            }

            @Override
            public void fail(Exception e) {
                mHandler.post(() -> callback.Failed(mContext.getResources().getString(R.string.error_get_version)));
            }
        });
    }

    public void start(String fw_url, UpdateCallback updateCallback) {
        mUpdateCallback = updateCallback;
        // The cancel action posts an empty task, so declining does nothing while mUpdateCallback
        // stays set.
        ConfirmDialog.simple(mContext, mContext.getResources().getString(R.string.confirm_update_version),
                mContext.getResources().getString(R.string.ok), mContext.getResources().getString(R.string.cancel), () -> mHandler.post(() -> {
                    actionDownloadFw(fw_url);
                }), () -> mHandler.post(() -> {

                }));
    }

    public void start(byte[] buff, UpdateCallback updateCallback) {
        mUpdateCallback = updateCallback;
        ConfirmDialog.simple(mContext, mContext.getResources().getString(R.string.confirm_update),
                mContext.getResources().getString(R.string.ok), mContext.getResources().getString(R.string.cancel), () -> mHandler.post(() -> {
                    actionUpdateFw(buff);
                }),
                () -> mHandler.post(() -> {

                }));
    }

    private void actionDownloadFw(String url) {
        mLoading.setTip(mContext.getResources().getString(R.string.download_ing));
        mLoading.show();
        // The whole firmware image is fetched into memory, and its bytes go straight to
        // actionUpdateFw without being written to a file.
        HttpUtil.get(url, new HttpUtil.Callback() {
            @Override
            public void success(byte[] body, long length, Response res) {
                mHandler.post(() -> {
                    mLoading.setTip(mContext.getResources().getString(R.string.download_success));
                    mLoading.hide();
                    // actionUpdateFw shows the loading dialog again, this time with the transfer
                    // text.
                    actionUpdateFw(body);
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

    private void actionUpdateFw(byte[] buff) {
        mLoading.setTip(mContext.getResources().getString(R.string.transfer_ing));
        mLoading.show();

        // updateFW returns its result synchronously, so it is awaited on a separate thread to keep
        // the handler's thread free during the transfer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (UsbmirrorManager.updateFW(buff)) {
                    mHandler.post(() -> {
                        // Mirroring is stopped only after updateFW reports success, and before the
                        // attention dialog appears.
                        UsbmirrorManager.stop();
                        mLoading.hide();
                        actionUpdateFwAfter();
                    });
                } else {
                    mHandler.post(() -> {
                        mLoading.hide();
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.update_fail), Toast.LENGTH_SHORT).show();
                    });
                }
            }
        }).start();
    }

    private void actionUpdateFwAfter() {
        TipsDialog.simple(mContext, mContext.getResources().getString(R.string.tips_fw_updating_attention),
                new TipsDialog.Callback() {
                    @Override
                    public void onCancel() {
                        // Dismissing the dialog goes through onClick, so cancel also hides the
                        // loading dialog and signals completion.
                        onClick();
                    }

                    @Override
                    public void onClick() {
                        mHandler.post(() -> {
                            mLoading.hide();
                            // The check skips the call when start was given a null callback.
                            if (mUpdateCallback != null) {
                                mUpdateCallback.Completed();
                            }
                        });
                    }
                });
    }
}
