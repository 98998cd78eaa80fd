/*
 * Shows a centered two-button confirmation dialog. The setters store the message and button
 * labels, and onCreate copies them into the dialog_confirm layout. Each button calls its
 * registered listener, if there is one, and the listeners themselves do not close the dialog.
 * simple builds, configures and shows one dialog whose buttons run the caller's callback and then
 * dismiss it.
 */
package com.brilatec.brilatec.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brilatec.brilatec.R;

public class ConfirmDialog extends AlertDialog {

    /**
     * Labels waiting to be applied in initData; null leaves the layout's own text.
     */
    private String yesStr, noStr;
    private onNoClickListener noOnClickListener;
    private onYesOnClickListener yesOnClickListener;
    private Button yes, no;
    private TextView message;
    private String messageStr;
    private String titleStr;
    private Window window = null;

    public ConfirmDialog(Context context) {
        super(context, R.style.CustomDialog);
    }


    public interface onYesOnClickListener {
        void onYesClick();
    }

    public interface onNoClickListener {
        void onNoClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);

        // Outside touches no longer dismiss; the back key can still cancel, which calls neither
        // listener.
        setCanceledOnTouchOutside(false);

        // 初始化界面控件
        initView();
        // 初始化界面数据
        initData();
        // 初始化界面控件的事件
        initEvent();
        windowDeploy();
    }

    private void initView() {
        yes = this.findViewById(R.id.yes);
        no = this.findViewById(R.id.no);

        message = this.findViewById(R.id.message);
    }

    /**
     * Copies only the values already set when onCreate runs; a null value keeps the layout's
     * default text.
     */
    private void initData() {
        if (messageStr != null) message.setText(messageStr);
        if (yesStr != null) yes.setText(yesStr);
        if (noStr != null) no.setText(noStr);
    }

    /**
     * The handlers read the listener fields at click time, so a listener replaced after show still
     * takes effect.
     */
    private void initEvent() {
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnClickListener != null) {
                    yesOnClickListener.onYesClick();
                }
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnClickListener != null) {
                    noOnClickListener.onNoClick();
                }
            }
        });
    }

    /**
     * Centers the dialog in its window once the content is set.
     */
    private void windowDeploy() {
        window = getWindow(); // 得到对话框
        window.setGravity(Gravity.CENTER);
    }

    /**
     * A null label keeps any earlier label, but the listener is always replaced, even by null.
     */
    public void setYesOnClickListener(String str, onYesOnClickListener onYesOnClickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnClickListener = onYesOnClickListener;
    }

    public void setNoOnClickListener(String str, onNoClickListener onNoClickListener) {
        if (str != null) {
            noStr = str;
        }
        this.noOnClickListener = onNoClickListener;
    }

    public void setTitle(String str) {
        this.titleStr = str;
    }

    public void setMessage(String str) {
        this.messageStr = str;
    }

    /**
     * Null callbacks are allowed, and either button then just dismisses; a null label keeps the
     * layout's text.
     */
    public static void simple(Context context, String msg, String ok_btn, String cancel_btn, onYesOnClickListener ok_back, onNoClickListener cancel_back) {
        ConfirmDialog customDialog = new ConfirmDialog(context);

        customDialog.setMessage(msg);
        customDialog.setYesOnClickListener(ok_btn, new ConfirmDialog.onYesOnClickListener() {
            @Override
            public void onYesClick() {
                if (ok_back != null) {
                    ok_back.onYesClick();
                }
                customDialog.dismiss();
            }
        });
        customDialog.setNoOnClickListener(cancel_btn, new ConfirmDialog.onNoClickListener() {
            @Override
            public void onNoClick() {
                if (cancel_back != null) {
                    cancel_back.onNoClick();
                }
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }
}
