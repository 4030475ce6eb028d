/*
 * Shows one web page full screen in a HybridWebview with the title bar hidden, and exposes a
 * HybridJsCore bridge to page scripts under the name CCAPPJS. onCreate loads the URL from the
 * starting Intent, adding a Referer header when one is given, then applies the login-check flag.
 * Page scripts can leave a one-shot callback that the back key fires before the page's own history
 * is used. The static refresh flag and the inherited mRefresh both make onResume reload the last
 * finished URL, and onDestroy detaches and destroys the web view.
 */
package com.sylara.bshop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sylara.bshop.hybrid.HybridWebview;
import com.sylara.bshop.hybrid.js.HybridJsCore;
import com.sylara.bshop.hybrid.js.JsCallback;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.KeyboardUtil;
import com.sylara.bshop.widget.TitleBar;

import java.util.HashMap;
import java.util.Map;

public class WebviewFullscreenActivity extends BaseUpdateActivity implements View.OnClickListener {

    /**
     * Static, so every instance shares it: whichever instance resumes next reloads its page and
     * clears the flag.
     */
    public static boolean refresh = false;

    public static final String URL        = "url";
    public static final String REFERER    = "referer";
    public static final String SHOW_TITLE = "title";
    public static final String CHECK_LOGIN = "is_check_login";

    public static final String TITLE_COLOR    = "title_color";
    public static final String TITLE_BG_COLOR = "title_bg_color";


    public static final int TAKE_PHOTO = 10001;


    public HybridWebview   mWebView;
    public TitleBar        mTitleBar;
    /**
     * Read from TITLE_COLOR; 0 means the extra was absent, and the title bar then keeps its own
     * color.
     */
    public int             titleColor;
    // 标题栏 背景色
    public int             titleBgColor;


    protected JsCallback               editMenuCallback;
    protected JsCallback               pageFinishCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_web);
        initView();
        initData();

        // Defaults to true when the extra is missing. This line runs even if initData called
        // finish, because finish does not end onCreate.
        boolean isCheckLogin = getIntent().getBooleanExtra(CHECK_LOGIN, true);
        setCheckLogin(isCheckLogin);

    }

    private void initView() {
        mWebView = findViewById(R.id.web_view);

        mTitleBar = findViewById(R.id.title_bar);
        mTitleBar.setVisibility(View.GONE);//不显示标题栏
    }

    private void initData() {
        mWebView.addJavascriptInterface(new HybridJsCore(this, mWebView), "CCAPPJS");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String url = intent.getStringExtra(URL);
        String referer = intent.getStringExtra(REFERER);
        titleColor = intent.getIntExtra(TITLE_COLOR, 0);
        titleBgColor = intent.getIntExtra(TITLE_BG_COLOR, 0);


        // A missing or empty URL closes the activity without loading anything.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        if (TextUtils.isEmpty(referer)) {
            mWebView.loadUrl(url);
        } else {
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", referer);
            mWebView.loadUrl(url, headers);
        }

        if (titleColor != 0) {
            mTitleBar.setTitleColor(titleColor);
        }

        // A custom background also switches the back icon to the black variant.
        if (titleBgColor != 0) {
            mTitleBar.setTitleBarBackColor(titleBgColor);
            mTitleBar.setLeftRes(R.mipmap.back_black);
        }
    }



    @Override
    public void onClick(View v) {
    }



    /**
     * The menu text and callback are applied on the UI thread because they touch views and this
     * method may be called from another thread.
     */
    public void setEditMenu(final String content, final JsCallback callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.setIsEditMenu(true);
                mTitleBar.setRightText(content);
                editMenuCallback = callback;
            }
        });
    }

    public void setPageFinishCallback(JsCallback callback) {
        this.pageFinishCallback = callback;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of back is handled, and every branch consumes it, so the default back
        // behavior never runs. The order is: hide the keyboard, fire a pending page-finish
        // callback once, else step back in web history, else close.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            KeyboardUtil.hideKeyboard(this, mWebView);

            if (pageFinishCallback != null) {
                pageFinishCallback.onResult(0, null, null);
                // Cleared after one use, so the next back press goes on to history or finish.
                pageFinishCallback = null;
                return true;
            }

            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }

            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The web view is detached from its parent before destroy so no view tree still holds it.
        if (mWebView != null) {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            AppUtils.refreshBduss(mContext);
        }


        super.onDestroy();
    }

    public JsCallback getPageFinishCallback() {
        return pageFinishCallback;
    }

    public JsCallback getEditMenuCallback() {
        return editMenuCallback;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each flag reloads the URL the web view reports as last finished, then is reset so the
        // reload happens once.
        if (refresh) {
            mWebView.loadUrl(mWebView.getFinishedUrl());
            refresh = false;
        }

        if (mRefresh) {
            mWebView.loadUrl(mWebView.getFinishedUrl());
            mRefresh = false;
        }

    }
}
