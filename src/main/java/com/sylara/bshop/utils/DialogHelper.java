/*
 * Builds a dialog from a layout and shows it pinned to the bottom of the activity's window.
 * createDialog, or createExitDialog (which also finds three text views in the inflated layout),
 * must run before the show methods or bindCallback, because those read the dialog and text-view
 * fields it sets. bindCallback wires the three texts to a DialogCallback and then shows the
 * dialog, while showBottomDialog only shows it. Both show paths do nothing while the activity is
 * finishing.
 */
package com.sylara.bshop.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sylara.bshop.R;

public final class DialogHelper {

    public View contentView;

    public Activity activity;

    private TextView firstText;

    private TextView doneText;

    private TextView cancelText;

    public Dialog dialog;

    public interface DialogCallback {
        void onFirstTextClick();

        void onDone();

        void onCancel();
    }

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the inflated view in contentView as well as returning it; createExitDialog relies on
     * that field to look up its text views.
     */
    private View inflateContent(int layoutRes) {
        return this.contentView = activity.getLayoutInflater().inflate(layoutRes, null);
    }

    private void applyBottomWindowStyle() {
        Window localWindow = dialog.getWindow();
        localWindow.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams attributes = localWindow.getAttributes();
        attributes.x = 0;
        // Full width plus a y offset equal to the display height pushes the window to the bottom
        // edge. The animation style is set beforehand so it applies when the dialog appears.
        attributes.y = activity.getWindowManager().getDefaultDisplay().getHeight();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(attributes);
    }

    public void dismissDialog() {
        // Does nothing while the activity is finishing, or when no dialog exists or it is not
        // showing, so repeated calls have no effect.
        if (activity.isFinishing()) return;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public TextView getFirstText() {
        return firstText;
    }

    public TextView getDoneText() {
        return doneText;
    }

    public TextView getCancelText() {
        return cancelText;
    }

    public View getContentView() {
        return contentView;
    }

    public Dialog createDialog(int layoutRes, int styleRes) {
        // A styleRes of 0 selects the transparent frame style, so callers pass 0 to get the
        // default look.
        if (styleRes == 0) {
            dialog = new Dialog(activity, R.style.transparentFrameWindowStyle);
        } else {
            dialog = new Dialog(activity, styleRes);
        }
        dialog.setContentView(inflateContent(layoutRes));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public Dialog createExitDialog() {
        int dialogId = R.layout.dialog_exit;
        int styleId = R.style.transparentFrameWindowStyle;
        createDialog(dialogId, styleId);
        firstText = (TextView) contentView.findViewById(R.id.first_tv);
        doneText = (TextView) contentView.findViewById(R.id.done);
        cancelText = (TextView) contentView.findViewById(R.id.cancel);
        return dialog;
    }

    public void showBottomDialog() {
        applyBottomWindowStyle();
        this.dialog.setCanceledOnTouchOutside(true);
        showDialogIfNeeded();
    }

    public void bindCallback(final DialogCallback callback) {
        // A firstText click only notifies the callback and leaves the dialog open. Done and cancel
        // notify and then dismiss. With a null callback, none of the three clicks dismisses.
        this.firstText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onFirstTextClick();
                }
            }
        });
        this.doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDone();
                    dialog.dismiss();
                }
            }
        });
        this.cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel();
                    dialog.dismiss();
                }
            }
        });

        // Runs the same show sequence as showBottomDialog, so binding callbacks also displays the
        // dialog.
        applyBottomWindowStyle();
        this.dialog.setCanceledOnTouchOutside(true);
        showDialogIfNeeded();
    }

    public void showDialogIfNeeded() {
        if (activity.isFinishing()) return;
        // Prevents a second show and skips the call when createDialog has not run yet.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
