/*
 * Replaces the WebView's default JavaScript alert, confirm and prompt boxes with the app's own
 * dialogs built by DialogFactory. Each handler returns true so WebView waits, and the page's
 * blocked call resumes only when a button or cancel listener settles the JsResult. When the view
 * or its context is missing, each handler hands the call back to the default WebChromeClient
 * behaviour.
 */
package com.sylara.bshop.hybrid;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sylara.bshop.R;
import com.sylara.bshop.dialog.MyAlertDialog;
import com.sylara.bshop.dialog.MyAlertInputDialog;
import com.sylara.bshop.dialog.DialogFactory;

public class DialogChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (view != null && view.getContext() != null) {
            Context context = view.getContext();
            MyAlertDialog dialog = DialogFactory.createAlertDialog(context);
            // An alert may be dismissed by tapping outside or pressing back; the cancel listener
            // below still answers result so the page's alert() call returns.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle(context.getString(R.string.alert_dialog_title_msg));
            dialog.setMessage(message);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    context.getString(R.string.alert_dialog_ok), (di, i) -> result.confirm());
            dialog.setOnCancelListener(di -> result.cancel());
            dialog.show();
            return true;
        }
        // Returning the default result lets WebView show or skip its own dialog when there is no
        // context to build ours.
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (view != null && view.getContext() != null) {
            Context context = view.getContext();
            MyAlertDialog dialog = DialogFactory.createAlertDialog(context);
            // Confirm and prompt cannot be dismissed, so the page gets its answer only from one of
            // the two buttons and never waits forever.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setTitle(context.getString(R.string.alert_dialog_title_tip));
            dialog.setMessage(message);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    context.getString(R.string.alert_dialog_ok),
                    (di, i) -> result.confirm());
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    context.getString(R.string.alert_dialog_cancel),
                    (di, i) -> result.cancel());
            dialog.show();
            return true;
        }
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, final String defaultValue,
                              final JsPromptResult result) {
        if (view != null && view.getContext() != null) {
            Context context = view.getContext();
            // Final so the positive-button lambda can read the typed text when the button is
            // pressed.
            final MyAlertInputDialog dialog = DialogFactory.createInputDialog(context);

            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setTitle(context.getString(R.string.alert_dialog_title_tip));
            dialog.setMessage(message);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    context.getString(R.string.alert_dialog_ok),
                    (di, i) -> {
                        String value = dialog.getInputString();
                        // Empty input answers with the page's default: prompt("Name", "guest")
                        // with nothing typed returns "guest", and typing "Ann" returns "Ann".
                        if (TextUtils.isEmpty(value)) {
                            result.confirm(defaultValue);
                        } else {
                            result.confirm(value);
                        }
                    });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    context.getString(R.string.alert_dialog_cancel),
                    (di, i) -> result.cancel());

            dialog.show();
            return true;
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }
}
