/*
 * Intercepts URLs a WebView is about to load. shouldOverrideUrlLoading passes each URL to
 * handleUrl. handleUrl asks the user to confirm sms, mms, mailto, tel and market links, launches
 * URLs of the hybrid scheme directly, and leaves all others to the WebView. Both launch paths go
 * through launchIntentUrl, using the activity that subclasses return from getActivity.
 */
package com.sylara.bshop.hybrid;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylara.bshop.R;
import com.sylara.bshop.dialog.DialogFactory;
import com.sylara.bshop.dialog.MyAlertDialog;
import com.sylara.bshop.utils.KeyboardUtil;
import com.sylara.bshop.utils.ToastUtil;

public abstract class HybridUrlHandler extends WebViewClient {

    /**
     * Returns false instead of throwing when the activity check fails, the URL does not parse, or
     * nothing can handle the intent.
     */
    private boolean launchIntentUrl(String url) {
        Activity activity = getActivity();
        if (!KeyboardUtil.isActivityAlive(activity)) {
            return false;
        }
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
            } else {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            }
            // Clearing the component and selector makes the system resolve the intent by its
            // action, data and categories, not by a class named inside the URL.
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True means the URL was taken over and the WebView must not load it. Dialog schemes return
     * true as soon as the dialog shows, before the user answers.
     */
    protected boolean handleUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Check whether the given url is processed in Hybrid.
        Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        final Activity activity = getActivity();
        if (TextUtils.isEmpty(scheme) ||
                !KeyboardUtil.isActivityAlive(activity)) {
            return false;
        }

        boolean showDialog;
        String dialogTitle = activity.getString(R.string.alert_dialog_title_tip);
        String dialogMessage = "";
        // This match is case-sensitive, while the hybrid scheme below ignores case. For "tel:123"
        // the scheme-specific part "123" goes into the confirmation message.
        switch (scheme) {
            case "sms":
            case "smsto":
                showDialog = true;
                dialogMessage = activity.getString(R.string.alert_dialog_msg_hybrid_sms, uri.getSchemeSpecificPart());
                break;
            case "mms":
            case "mmsto":
                showDialog = true;
                dialogMessage = activity.getString(R.string.alert_dialog_msg_hybrid_mms, uri.getSchemeSpecificPart());
                break;
            case "mailto":
                showDialog = true;
                dialogMessage = activity.getString(R.string.alert_dialog_msg_hybrid_mail, uri.getSchemeSpecificPart());
                break;
            case "tel":
                showDialog = true;
                dialogMessage = activity.getString(R.string.alert_dialog_msg_hybrid_tel, uri.getSchemeSpecificPart());
                break;
            case "market":
                showDialog = true;
                dialogMessage = activity.getString(R.string.alert_dialog_msg_hybrid_market);
                break;
            default:
                showDialog = false;
                break;
        }
        if (showDialog) {
            MyAlertDialog dialog = DialogFactory.createAlertDialog(activity);
            dialog.setTitle(dialogTitle);
            dialog.setMessage(dialogMessage);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alert_dialog_ok),
                    (dialog1, which) -> {
                        // The launch happens only on confirm. A failure can only be shown as a
                        // toast, since true was already returned to the WebView.
                        boolean result = launchIntentUrl(url);
                        if (!result) {
                            ToastUtil.showToast(activity, activity.getString(R.string.alert_dialog_msg_hybrid_op_error));
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.alert_dialog_cancel), (DialogInterface.OnClickListener) null);
            dialog.show();
            return true;
        } else if (scheme.equalsIgnoreCase(HybridUtil.getInstance().scheme())) {
            return launchIntentUrl(url);
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(url);
    }

    protected abstract Activity getActivity();
}
