/*
 * Tells the user that the account was signed in on another device at the given time and shows one
 * acknowledge button. The button's click goes only to the caller's listener, so dismissing the
 * dialog is up to that listener.
 */
package com.sylara.bshop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sylara.bshop.R;

/**
 * 账号已在新手机设备登录的提醒对话框
 */
public class AccountRemindDialog1 extends Dialog {

    public Object show;

    /**
     * 右侧点击监听器
     */
    public interface RightClickListener {

        void onRightClick();
    }

    /**
     * loginTime is inserted verbatim into the message. Through string concatenation, a null value
     * would show as the text "null".
     */
    public AccountRemindDialog1(Context context, String loginTime, final RightClickListener listener) {
        super(context, R.style.Dialog);

        setContentView(R.layout.account_remind_dialog1);

        TextView tvRemind = (TextView) findViewById(R.id.tv_remind);
        TextView tvKnown = (TextView) findViewById(R.id.tv_known);

        String remindText = "此账号已于" + loginTime + "在新手机设备登录，本手机设备已退出登录，请注意账号安全，避免频繁更换手机设备。";
        tvRemind.setText(remindText);

        tvKnown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRightClick();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Window window = this.getWindow();
        // When focus is gained and the decor view has zero width or height, a new layout pass is
        // requested. Nothing happens when focus is lost or there is no window.
        if (hasFocus && window != null) {
            View rootView = window.getDecorView();
            if (rootView.getHeight() == 0 || rootView.getWidth() == 0) {
                //窗口尺寸为 0 时重新布局
                rootView.requestLayout();
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // After the dialog is shown, the window's current attributes are read back and applied
        // unchanged.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        getWindow().setAttributes(params);
    }
}
