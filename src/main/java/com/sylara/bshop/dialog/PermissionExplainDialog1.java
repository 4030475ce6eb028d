/*
 * Builds the agreement dialog. In two string resources, the bracketed title becomes a span built
 * from the same bundled asset page URL and a colour. The view holding each span gets a
 * SpanMovementMethod made from a normal and a pressed colour. The disagree and agree buttons only
 * forward to the listener, which decides about dismissal and what either choice means.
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
 * 权限申请弹框1：面向用户做权限解释和引导
 */
public class PermissionExplainDialog1 extends Dialog {

    public Object show;

    /**
     * “不同意”和“同意”按钮点击监听器
     */
    public interface ExplainClickListener {
        /**
         * 点击了“不同意”
         */
        void onLeftClick();

        /**
         * 点击了“同意”
         */
        void onRightClick();
    }

    public PermissionExplainDialog1(Context context, final ExplainClickListener listener) {
        super(context, R.style.Dialog);
        setContentView(R.layout.permission_explain_dialog1);

        TextView tvExplain = (TextView) findViewById(R.id.tv_explain);
        TextView tvPrivacy = (TextView) findViewById(R.id.tv_privacy);
        TextView tvUnAgree = (TextView) findViewById(R.id.tv_un_agree);
        TextView tvAgree = (TextView) findViewById(R.id.tv_agree);

        // The explain span uses c_333333 and the privacy span uses home_tab_check. Both movement
        // methods share the same pressed colour.
        int color = context.getResources().getColor(R.color.c_333333);
        int privacyColor = context.getResources().getColor(R.color.home_tab_check);
        int pressColor = context.getResources().getColor(R.color.protocol_pressed_color);
        String explainText = context.getResources().getString(R.string.protocol_explain);
        String privacyText = context.getResources().getString(R.string.privacy_explain);

        // Each resource string must contain 《 before 》. The span runs from the first 《 to the
        // first 》, both brackets included. For example, in 阅读《隐私政策》 the indices are 2 and 7, so
        // the range is 2 to 8.
        int explainStartIndex = explainText.indexOf("《");
        int explainEndIndex = explainText.indexOf("》");
        int privacyStartIndex = privacyText.indexOf("《");
        int privacyEndIndex = privacyText.indexOf("》");

        // 协议说明
        SpannableString explainStyle = new SpannableString(explainText);
        ProtocolSpan explainSpan =
                new ProtocolSpan("file:///android_asset/protocol_explain.html", color);
        // setSpan's end is exclusive, hence the +1 that keeps the closing bracket inside the span.
        explainStyle.setSpan(explainSpan, explainStartIndex, explainEndIndex + 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvExplain.setText(explainStyle);
        SpanMovementMethod explainMovementMethod = new SpanMovementMethod(color, pressColor);
        tvExplain.setMovementMethod(explainMovementMethod);
        // A transparent highlight colour hides the tint the TextView would otherwise paint over
        // the touched span.
        tvExplain.setHighlightColor(context.getResources().getColor(R.color.transparent));

        // 隐私说明
        SpannableString privacyStyle = new SpannableString(privacyText);
        ProtocolSpan privacySpan =
                new ProtocolSpan("file:///android_asset/protocol_explain.html", privacyColor);
        // Same bracket rule and range as the explain span; only the colour differs, while the
        // asset URL is identical.
        privacyStyle.setSpan(privacySpan, privacyStartIndex, privacyEndIndex + 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvPrivacy.setText(privacyStyle);
        SpanMovementMethod privacyMovementMethod = new SpanMovementMethod(privacyColor, pressColor);
        tvPrivacy.setMovementMethod(privacyMovementMethod);
        tvPrivacy.setHighlightColor(context.getResources().getColor(R.color.transparent));

        // Neither button dismisses the dialog. The activity dismisses it in both of its handlers.
        tvUnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLeftClick();
            }
        });
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRightClick();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The window's current attributes are reapplied unchanged after showing.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        getWindow().setAttributes(params);
    }
}
