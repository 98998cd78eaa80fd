/*
 * Shows a one-button tips dialog. The setters store the title and content, and onCreate copies
 * them into the dialog_tips layout. Pressing OK hides the dialog and then calls the callback's
 * onClick, and cancelling calls onCancel after the dialog is cancelled. simple shows a message and
 * dismisses the dialog after forwarding either event to the caller.
 */
package com.brilatec.brilatec.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilatec.brilatec.R;

public class TipsDialog extends Dialog implements View.OnClickListener {

    public static interface Callback {
        void onClick();
        void onCancel();
    }

    /**
     * Read in onCreate; a null field leaves the layout's own text.
     */
    private String m_title;
    private String m_content;
    private Callback m_listener;

    public TipsDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tips);
        if(m_title!=null){
            ((TextView)findViewById(R.id.tv_title)).setText(m_title);
        }
        if(m_content!=null){
            ((TextView)findViewById(R.id.tv_content)).setText(m_content);
        }
        ((Button)findViewById(R.id.bt_ok)).setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * hide only makes the dialog invisible; in simple, the callback dismisses it afterwards.
     */
    @Override
    public void onClick(View v) {
        hide();
        if(m_listener != null){
            m_listener.onClick();
        }
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * The back key and outside touches reach here when the dialog is cancelable, so onCancel fires
     * only for cancelling, never for the OK button.
     */
    @Override
    public void cancel() {
        super.cancel();
        if(m_listener != null){
            m_listener.onCancel();
        }
    }

    public void setTitle(String title){
        m_title = title;
    }
    public void setContent(String content){
        m_content = content;
    }

    public void setCallback(Callback listener){
        m_listener = listener;
    }

    /**
     * A null listener is allowed; both events then just dismiss the dialog.
     */
    public static void simple(Context context, String msg, Callback listener) {
        TipsDialog customDialog = new TipsDialog(context);
        customDialog.setContent(msg);
        customDialog.setCallback(new Callback() {
            @Override
            public void onClick() {
                if (listener != null) {
                    listener.onClick();
                }
                customDialog.dismiss();
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }
}
