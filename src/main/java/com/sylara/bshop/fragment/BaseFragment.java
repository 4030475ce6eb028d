/*
 * Base for fragments that share one layout: a title bar slot, plus a content container that holds
 * the subclass view and an EmptyPage for empty and network-error states. onCreateView builds that
 * layout once and reuses it when the view is recreated, and it calls doCreateView and getTitleBar
 * only while nothing is cached. The class also keeps one alert, one progress and one loading
 * dialog and dismisses them in onDestroy. Show state follows both onHiddenChanged and the
 * resume/pause cycle, so page start and end are logged on visible transitions, and it is restored
 * from the saved Bundle.
 */
package com.sylara.bshop.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sylara.bshop.BaseActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.dialog.MyAlertDialog;
import com.sylara.bshop.dialog.ProgressRotateDialog;
import com.sylara.bshop.dialog.DialogFactory;
import com.sylara.bshop.utils.KeyboardUtil;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.PermissionRequest;
import com.sylara.bshop.widget.EmptyPage;

public abstract class BaseFragment extends Fragment {

    /**
     * Host activity, set in onAttach and used to build dialogs; it is null before attach, which
     * showProgressDialog checks.
     */
    public BaseActivity mContext;
    private static final String TAG = BaseFragment.class.getSimpleName();
    private FrameLayout contentContainer;
    private FrameLayout titleBarContainer;
    protected EmptyPage mEmptyView;
    private ViewGroup rootView;
    private View contentView;
    private View titleBarView;
    private Dialog loadingDialog;
    private ProgressRotateDialog progressDialog;
    private MyAlertDialog alertDialog;
    private View.OnClickListener retryListener;
    /**
     * showState defaults to true and is restored from the saved Bundle; showStateChanged is true
     * only inside setShowState.
     */
    private boolean showState = true;
    private boolean showStateChanged;

    /**
     * A null view collapses the slot and turns off fitsSystemWindows so the hidden slot no longer
     * takes window insets; before onCreateView has found the container, only the field is stored.
     */
    private void attachTitleBar(View titleBarView) {
        this.titleBarView = titleBarView;
        if (titleBarContainer != null) {
            titleBarContainer.removeAllViews();
            if (this.titleBarView == null) {
                titleBarContainer.setVisibility(View.GONE);
                titleBarContainer.setFitsSystemWindows(false);
            } else {
                // Every title bar gets the same id, R.id.title_bar_view, replacing any id it had.
                this.titleBarView.setId(R.id.title_bar_view);
                titleBarContainer.addView(this.titleBarView);// 把标题栏添加进去
                titleBarContainer.setVisibility(View.VISIBLE);
                titleBarContainer.setFitsSystemWindows(true);
            }
        }
    }

    /**
     * Hides the soft keyboard first, then finishes the host only if checkActivity still returns
     * it.
     */
    protected void back() {
        KeyboardUtil.hideKeyboard(getContext(), getView());
        finishAttachedActivity();
    }

    /**
     * Called from onCreateView only while no content view is cached; returning null makes
     * onCreateView return null, and the method is called again on the next onCreateView.
     */
    protected abstract View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Returns mContext only when KeyboardUtil.isActivityAlive accepts it, otherwise null.
     */
    public Activity checkActivity() {
        return KeyboardUtil.isActivityAlive(mContext) ? mContext : null;
    }

    public final MyAlertDialog createAlertDialog(String title, String msg) {
        MyAlertDialog dialog = DialogFactory.createAlertDialog(this.mContext);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        return dialog;
    }

    /**
     * Clears the reference even when the dialog was not showing, so the next showAlertDialog
     * starts fresh.
     */
    public final void dismissAlertDialog() {
        if ((alertDialog != null) && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    public final void dismissProgressDialog() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    protected void finishAttachedActivity() {
        Activity activity = this.checkActivity();
        if (activity == null) {
            return;
        }
        activity.finish();
    }

    /**
     * alpha is a fraction from 0 to 1: 0.5 gives (int)127.5 = 127, and the & 0xFF wraps values
     * past 1, so 1.2 gives 306 & 0xFF = 50.
     */
    public int getDividerLineColor(float alpha) {
        int color = this.getResources().getColor(R.color.divider_line);
        return Color.argb((int) (alpha * 255) & 0xFF, Color.red(color), Color.green(color), Color.blue(color));
    }

    protected String getPageName() {
        return "";
    }

    protected View getTitleBar() {
        return null;
    }

    /**
     * Applies the same alpha handling as getDividerLineColor to the white resource color.
     */
    public int getTitleBarBgColor(float alpha) {
        int color = this.getResources().getColor(R.color.white);
        return Color.argb((int) (alpha * 255) & 0xFF, Color.red(color), Color.green(color), Color.blue(color));
    }

    public void hideContentView() {
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs mEmptyView, which exists only after onCreateView; it also makes the content visible
     * again after hideContentView.
     */
    public void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void initShowState(boolean show) {
        showState = show;
    }

    public boolean isShow() {
        return showState;
    }

    public boolean onBackKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity, otherwise this cast throws ClassCastException.
        mContext = (BaseActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads the key written by onSaveInstanceState, defaulting to true when it is absent.
            showState = savedInstanceState.getBoolean("key_show", true);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is built once per fragment instance; later calls reuse the same tree, so the
        // subclass views are not rebuilt.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_base, container, false);
            contentContainer = (FrameLayout) rootView.findViewById(R.id.container);
            titleBarContainer = (FrameLayout) rootView.findViewById(R.id.title_bar);
        } else {
            // 先把rootView从其父view中删除
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        if (retryListener == null) {
            retryListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onRetrying();
                }

            };
        }
        // getTitleBar is asked only while no bar is cached, but attachTitleBar runs on every call
        // to put the bar back into its container.
        if (titleBarView == null) {
            titleBarView = getTitleBar();
        }
        attachTitleBar(titleBarView);


        // The empty page is added before the content view, so the content lies above it in the
        // FrameLayout; each show method hides the content view so the page can be seen.
        if (mEmptyView == null) {
            mEmptyView = new EmptyPage(getContext());
            contentContainer.addView(mEmptyView);
            mEmptyView.setVisibility(View.GONE);
        }
        if (contentView == null) {
            contentView = this.doCreateView(inflater, container, savedInstanceState);
            // With no content view, null is returned while rootView stays cached, and the next
            // onCreateView tries doCreateView again.
            if (contentView == null) {
                return null;
            }
            contentContainer.addView(contentView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dialogs still showing would leak the closed screen's window.
        dismissAlertDialog();
        dismissProgressDialog();
        // Passing false dismisses the loading dialog if one was ever created.
        showLoadingDialog(false);
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        setShowState(!hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page end is logged only while the fragment is shown, matching onResume, which logs page
        // start only while shown.
        if (showState) {
            Logger.logDebug(TAG, this.getClass().getSimpleName() + " onpause is show");
            logPageEnd();
        } else {
            Logger.logDebug(TAG, this.getClass().getSimpleName() + " onpause not show");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are passed to PermissionRequest along with the host activity rather than handled
        // here.
        PermissionRequest.onRequestResult(mContext, requestCode, permissions, grantResults);
    }

    protected void onRetrying() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (showState) {
            Logger.logDebug(TAG, this.getClass().getSimpleName() + " onresume is show");
            logPageStart();
        } else {
            Logger.logDebug(TAG, this.getClass().getSimpleName() + " onresume not show");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back under the same key.
        outState.putBoolean("key_show", showState);
    }

    protected void onShowChanged(boolean show) {
    }

    private void logPageEnd() {
        Logger.logDebug(TAG, this.getClass().getSimpleName() + " page end");
    }

    private void logPageStart() {
        Logger.logDebug(TAG, this.getClass().getSimpleName() + " page start");
    }

    /**
     * A call with the current value does nothing; a real change calls onShowChanged before logging
     * page start or end.
     */
    public void setShowState(boolean show) {
        showStateChanged = showState != show;
        showState = show;
        if (showStateChanged) {
            Logger.logDebug(TAG, this.getClass().getSimpleName() + " mIsShowChanged show:" + showState);
            onShowChanged(showState);
            if (showState) {
                logPageStart();
            } else {
                logPageEnd();
            }
            showStateChanged = false;
        }
    }

    /**
     * Any earlier alert is dismissed first, so only one is tracked and later dismissed in
     * onDestroy.
     */
    public final void showAlertDialog(String title, String msg, DialogInterface.OnClickListener okBtnLsn) {
        dismissAlertDialog();
        MyAlertDialog dialog = createAlertDialog(title, msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.alert_dialog_ok), okBtnLsn);
        alertDialog = dialog;
        alertDialog.show();
    }

    /**
     * Both buttons capture lsn, so it must be non-null by the time either button is clicked.
     */
    public final void showAlertDialog(String title, String msg, String cancelBtnText, String okBtnText, final BaseActivity.NormalDialogListener lsn) {
        dismissAlertDialog();
        MyAlertDialog dialog = createAlertDialog(title, msg);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelBtnText, (di, which) -> lsn.onCancelClick());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, okBtnText, (di, which) -> lsn.onRightClick());
        alertDialog = dialog;
        alertDialog.show();
    }

    /**
     * Requires onCreateView to have run, since mEmptyView is created there.
     */
    public void showEmpty(int imageResId, int instructionResId) {
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
        mEmptyView.showEmpty(imageResId, instructionResId);
    }

    /**
     * The dialog is created once and reused; it cannot be cancelled while shown and is made
     * cancelable again before it is dismissed.
     */
    public void showLoadingDialog(boolean show) {
        if (show) {
            if (loadingDialog == null) {
                loadingDialog = new Dialog(this.mContext, R.style.backgroundDimDialogStyle);
                loadingDialog.setContentView(R.layout.dialog_loading);
            }
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.dismiss();
        }
    }

    /**
     * The parameter shadows the retryListener field, and only the passed listener reaches the
     * empty page.
     */
    public void showNetProblem(android.view.View.OnClickListener retryListener) {
        if (this.contentView != null) {
            this.contentView.setVisibility(View.GONE);
        }
        mEmptyView.showNetProblem(retryListener);
    }

    public final void showProgressDialog(CharSequence msg, boolean canCancel, DialogInterface.OnCancelListener cancelListener) {

        // 如果mContext对象为null，则返回
        if (mContext == null) {
            return;
        }

        // A new dialog is created when none is showing; a showing dialog only gets its message and
        // touch-outside setting updated and keeps its earlier cancel listener.
        if ((progressDialog == null) || !progressDialog.isShowing()) {
            progressDialog = DialogFactory.createProgressDialog(mContext);
            progressDialog.setCanceledOnTouchOutside(canCancel);
            if (cancelListener != null) {
                progressDialog.setOnCancelListener(cancelListener);
            }
            progressDialog.setMessage(msg);
            progressDialog.show();
        } else {
            progressDialog.setCanceledOnTouchOutside(canCancel);
            progressDialog.setMessage(msg);
        }

    }

    /**
     * Overloads Fragment.startActivity to open url with an ACTION_VIEW intent.
     */
    public void startActivity(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public final void showProgressDialog(boolean canCancel, DialogInterface.OnCancelListener cancelListener) {
        showProgressDialog(null, canCancel, cancelListener);
    }

    /**
     * Shows a dialog that can be cancelled by touching outside, with no cancel listener and a null
     * message.
     */
    public final void showProgressDialog() {
        showProgressDialog(true, null);
    }
}
