/*
 * Shows the full-screen web page with its title bar visible. The bar follows the page title, shows
 * a close text only when the page has history, and maps its three buttons to back, the edit-menu
 * callback and close.
 */
package com.sylara.bshop;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sylara.bshop.hybrid.HybridWebview;
import com.sylara.bshop.utils.KeyboardUtil;
import com.sylara.bshop.utils.Logger;

public class WebviewActivity extends WebviewFullscreenActivity {

    private static final String TAG = WebviewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleBar.setVisibility(View.VISIBLE);
        mTitleBar.getLeftBtn().setOnClickListener(this);
        mTitleBar.getRightBtn().setOnClickListener(this);
        mTitleBar.getLeftText().setOnClickListener(this);
        mTitleBar.getLeftText().setText("关闭");

        mWebView.setOnReceivedTitleListener(new HybridWebview.TitleListener() {
            @Override
            public void onTitleChanged(String title) {
                Logger.logWarn(TAG,"title:" + title);
                mTitleBar.setTitle(title);

                // set left back  or back & close
                if (!mWebView.canGoBack()) {
                    mTitleBar.getLeftText().setVisibility(View.GONE);
                } else {

                    mTitleBar.getLeftText().setVisibility(View.VISIBLE);
                }

                // The right text is cleared on every title change unless the web view's edit menu
                // is on.
                if (!mWebView.mIsEditMenu) {
                    mTitleBar.setRightText("");

                }
            }

            @Override
            public void onUrlChanged(String url) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_button_left:
                // Sends a back key release through dispatchKeyEvent, like a hardware back key.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case R.id.title_button_right: {
                if (editMenuCallback != null) {
                    // Notifies the page's edit menu with 0 and two nulls, only when a callback is
                    // set.
                    editMenuCallback.onResult(0, null,null);
                }
                break;
            }

            case R.id.title_left_tv:
                // Hides the keyboard before closing the whole screen.
                KeyboardUtil.hideKeyboard(this, mWebView);
                finish();
                break;
        }
    }
}
