/*
 * Account reminder with a cancel button and a confirm button. Each forwards its click to the
 * matching method of the caller's listener. The dialog neither dismisses itself nor acts on either
 * choice.
 */
package com.sylara.bshop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sylara.bshop.R;

/**
 * 账号提醒对话框，带取消和确认按钮
 */
public class AccountRemindDialog2 extends Dialog {

    public Object show;

    /**
     * 左右点击监听器
     */
    public interface LeftRightClickListener {

        void onLeftClick();

        void onRightClick();
    }

    /**
     * The listener is only dereferenced when a button is clicked, so a null one fails on the first
     * click, not at construction.
     */
    public AccountRemindDialog2(Context context, final LeftRightClickListener listener) {
        super(context, R.style.Dialog);

        setContentView(R.layout.account_remind_dialog2);

        TextView tvNo = (TextView) findViewById(R.id.tv_no);
        TextView tvConfirm = (TextView) findViewById(R.id.tv_confirm);

        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLeftClick();
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRightClick();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The window's current attributes are reapplied unchanged once the dialog is showing.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        getWindow().setAttributes(params);
    }
}
