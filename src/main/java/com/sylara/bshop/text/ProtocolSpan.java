/*
 * Makes a piece of text act as a link. A click starts a web page screen with the URL and a false
 * login-check flag as extras, launched from the clicked view's context.
 */
package com.sylara.bshop.text;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.WebviewFullscreenActivity;

/**
 * A link to a protocol page: drawn in its colour without underline, opened in WebviewActivity
 * without a login check.
 */
public class ProtocolSpan extends ClickableSpan {
    private final String url;
    private final int color;

    public ProtocolSpan(String url, int color) {
        this.url = url;
        this.color = color;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(widget.getContext(), WebviewActivity.class);
        intent.putExtra(WebviewFullscreenActivity.URL, url);
        intent.putExtra(WebviewFullscreenActivity.CHECK_LOGIN, false);
        widget.getContext().startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Not calling super replaces the link colour and underline that ClickableSpan's default
        // drawing would apply.
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
