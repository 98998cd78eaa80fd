package com.brilatec.brilatec.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.brilatec.brilatec.R;

/**
 * Progress notice with one line of text; the tip may be set before the first show() or while it
 * shows.
 */
public class LoadingDialog extends Dialog {

    private String m_tip;
    private TextView m_text;

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        m_text = findViewById(R.id.tv_text);
        if (m_tip != null) {
            m_text.setText(m_tip);
        }
    }

    public void setTip(String tip) {
        m_tip = tip;
        if (m_text != null) {
            m_text.setText(tip);
        }
    }
}
