/*
 * Account reminder with a single acknowledge button that forwards its click to the caller's
 * listener and leaves dismissing to it. No text is set in code, so the whole message comes from
 * the layout.
 */
package com.sylara.bshop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sylara.bshop.R;

/**
 * 账号提醒对话框，只有一个确认按钮
 */
public class AccountRemindDialog3 extends Dialog {

    public Object show;

    /**
     * 右侧点击监听器
     */
    public interface RightClickListener {

        void onRightClick();
    }

    public AccountRemindDialog3(Context context, final RightClickListener listener) {
        super(context, R.style.Dialog);

        setContentView(R.layout.account_remind_dialog3);

        TextView tvKnown = (TextView) findViewById(R.id.tv_known);

        tvKnown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRightClick();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        getWindow().setAttributes(params);
    }
}
