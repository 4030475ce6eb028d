/*
 * Shows a web page under a visible title bar and restyles that bar and the status bar to suit each
 * page. It builds on WebviewFullscreenActivity and uses that class's fields mWebView, mTitleBar,
 * titleBgColor, titleColor and editMenuCallback. onCreate sends clicks on the title bar's three
 * clickable parts to onClick and registers a listener on the web view. Title changes update the
 * title text and the back label, and URL changes pick one of four colour schemes by substring
 * match.
 */
package com.sylara.bshop;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sylara.bshop.hybrid.HybridWebview;
import com.sylara.bshop.utils.KeyboardUtil;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.StatusBarUtil;

public class NewWebviewActivity extends WebviewFullscreenActivity {

    private static final String TAG = NewWebviewActivity.class
            .getSimpleName();

    @Override
    protected int getStatusBarColor() {
        // A zero colour falls back to the parent's choice, so a titleBgColor of 0 (also fully
        // transparent) is never used for the status bar here.
        if (titleBgColor != 0) {
            return titleBgColor;
        }
        return super.getStatusBarColor();
    }


    @Override
    public void onClick(View v) {
        // The parent's click handling runs first for every view, and the cases below add to it.
        super.onClick(v);
        switch (v.getId()) {
            // The text label closes the whole screen instead of stepping back through web history,
            // and the keyboard is hidden from mWebView before the activity finishes.
            case R.id.title_left_tv:
                KeyboardUtil.hideKeyboard(NewWebviewActivity.this, mWebView);
                finish();
                break;

            case R.id.title_button_left:
                // The arrow button sends a back key release through dispatchKeyEvent, so it goes
                // through the same handling as a hardware back key-up.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_BACK));
                break;
            case R.id.title_button_right:
                // The right button reports result 0 with no data to the edit menu callback, and
                // does nothing if no callback is set.
                if (editMenuCallback != null) {
                    editMenuCallback.onResult(0, null, null);
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar();

        mTitleBar.setVisibility(View.VISIBLE);
        mTitleBar.getLeftBtn().setOnClickListener(this);
        mTitleBar.getRightBtn().setOnClickListener(this);
        mTitleBar.getLeftText().setOnClickListener(this);
        mTitleBar.getLeftText().setText("返回");
        mWebView.setOnReceivedTitleListener(new HybridWebview.TitleListener() {

            @Override
            public void onTitleChanged(String title) {
                Logger.logWarn(TAG, "title:" + title);
                mTitleBar.setTitle(title);
                if (!mWebView.canGoBack()) {
                    mTitleBar.getLeftText().setVisibility(View.GONE);
                } else {
                    mTitleBar.getLeftText().setVisibility(View.VISIBLE);
                }

                // The right text is cleared unless the current page has turned on the edit menu,
                // so an edit action shown for an earlier page does not stay on later ones.
                if (!mWebView.mIsEditMenu) {
                    mTitleBar.setRightText("");
                }

            }

            @Override
            public void onUrlChanged(String url) {
                // The first matching branch wins. Three paths get a dark blue bar with white title
                // and label, the borrower page gets a pale blue bar with dark text, and every
                // other URL, business patch included, uses titleBgColor and titleColor. For
                // example ".../xmt/app/getcustomerdetail?id=5" takes this branch.
                if (url.contains("xmt/app/mycustomlist") || url.contains("xmt/app/performancestatistics") || url.contains("xmt/app/getcustomerdetail")) {//客户列表，业绩统计，客户详情
                    StatusBarUtil.setStatusBarColor(NewWebviewActivity.this, Color.parseColor("#2845C0"));
                    // The status bar icon mode is changed only when the activity uses black status
                    // bar font; the blue scheme passes false and the lighter schemes pass true.
                    if (isUseBlackFontWithStatusBar()) {
                        StatusBarUtil.setStatusBarDarkMode(NewWebviewActivity.this, false, isUseFullScreenMode());
                    }
                    mTitleBar.getLeftText().setTextColor(getResources().getColor(R.color.white));
                    mTitleBar.setTitleBarBackColor(Color.parseColor("#2845C0"));
                    mTitleBar.setTitleColor(Color.parseColor("#ffffff"));
                    mTitleBar.setLeftRes(R.mipmap.btn_back_title);
                } else if (url.contains("xmt/app/getsmalldebtor")) {//借款人管理
                    StatusBarUtil.setStatusBarColor(NewWebviewActivity.this, Color.parseColor("#e7eef8"));
                    if (isUseBlackFontWithStatusBar()) {
                        StatusBarUtil.setStatusBarDarkMode(NewWebviewActivity.this, true, isUseFullScreenMode());
                    }
                    mTitleBar.getLeftText().setTextColor(getResources().getColor(R.color.color_22));
                    mTitleBar.setTitleBarBackColor(Color.parseColor("#e7eef8"));
                    mTitleBar.setTitleColor(getResources().getColor(R.color.color_22));
                    mTitleBar.setLeftRes(R.mipmap.back_black);
                } else if (url.contains("xmt/app/businessPatch?id")) {//业务补件
                    // This branch matches the default branch below except that the back label is
                    // dark (color_22) instead of white.
                    mTitleBar.getLeftText().setTextColor(getResources().getColor(R.color.color_22));
                    mTitleBar.setTitleBarBackColor(titleBgColor);
                    mTitleBar.setTitleColor(titleColor);
                    mTitleBar.setLeftRes(R.mipmap.back_black);
                    StatusBarUtil.setStatusBarColor(NewWebviewActivity.this, titleBgColor);
                    if (isUseBlackFontWithStatusBar()) {
                        StatusBarUtil.setStatusBarDarkMode(NewWebviewActivity.this, true, isUseFullScreenMode());
                    }
                } else {
                    mTitleBar.getLeftText().setTextColor(getResources().getColor(R.color.white));
                    mTitleBar.setTitleBarBackColor(titleBgColor);
                    mTitleBar.setTitleColor(titleColor);
                    mTitleBar.setLeftRes(R.mipmap.back_black);
                    StatusBarUtil.setStatusBarColor(NewWebviewActivity.this, titleBgColor);
                    if (isUseBlackFontWithStatusBar()) {
                        StatusBarUtil.setStatusBarDarkMode(NewWebviewActivity.this, true, isUseFullScreenMode());
                    }
                }

            }
        });
    }
}
