/*
 * Second consent dialog with an exit button and a think-again button, both forwarding to the
 * listener. It also shows the privacy text, with its bracketed title turned into a span built from
 * the bundled asset page URL. Unlike the first dialog, which colours the same string with
 * home_tab_check, this span uses c_333333. Dismissal is left entirely to the listener.
 */
package com.sylara.bshop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sylara.bshop.text.SpanMovementMethod;
import com.sylara.bshop.text.ProtocolSpan;

import com.sylara.bshop.R;

/**
 * 权限申请弹框2：权限申请提示弹框
 */
public class PermissionExplainDialog2 extends Dialog {

    public Object show;

    /**
     * “退出”和“再想想”按钮点击监听器
     */
    public interface ExitThinkClickListener {
        /**
         * 点击了“退出”
         */
        void onLeftClick();

        /**
         * 点击了“再想想”
         */
        void onRightClick();
    }

    public PermissionExplainDialog2(Context context, final ExitThinkClickListener listener) {
        super(context, R.style.Dialog);
        setContentView(R.layout.permission_explain_dialog2);

        TextView tvExit = (TextView) findViewById(R.id.tv_exit);
        TextView tvThink = (TextView) findViewById(R.id.tv_think);
        TextView tvPrivacy = (TextView) findViewById(R.id.tv_privacy);

        int color = context.getResources().getColor(R.color.c_333333);
        int pressColor = context.getResources().getColor(R.color.protocol_pressed_color);
        String privacyText = context.getResources().getString(R.string.privacy_explain);

        // The string must contain 《 before 》. The span covers the first 《 through the first 》, so
        // for 阅读《隐私政策》 the indices 2 and 7 give the range 2 to 8.
        int privacyStartIndex = privacyText.indexOf("《");
        int privacyEndIndex = privacyText.indexOf("》");

        // 隐私说明
        SpannableString privacyStyle = new SpannableString(privacyText);
        ProtocolSpan privacySpan =
                new ProtocolSpan("file:///android_asset/protocol_explain.html", color);
        // The +1 is needed because setSpan's end is exclusive; without it the closing bracket
        // would fall outside the span.
        privacyStyle.setSpan(privacySpan, privacyStartIndex, privacyEndIndex + 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvPrivacy.setText(privacyStyle);
        SpanMovementMethod privacyMovementMethod = new SpanMovementMethod(color, pressColor);
        tvPrivacy.setMovementMethod(privacyMovementMethod);
        // A transparent highlight colour stops the TextView from tinting the span when it is
        // touched.
        tvPrivacy.setHighlightColor(context.getResources().getColor(R.color.transparent));

        // Clicks are only forwarded. The activity dismisses this dialog on think-again, while on
        // exit it is left for onDestroy to close.
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLeftClick();
            }
        });
        tvThink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRightClick();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The window's current attributes are read back and applied unchanged after showing.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        getWindow().setAttributes(params);
    }
}
