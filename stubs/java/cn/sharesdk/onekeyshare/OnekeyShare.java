// Stand-in for the ShareSDK's OnekeyShare (no registry serves it): a list dialog that hands the content to Android's own share chooser, plus the custom entries.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.PlatformActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnekeyShare {
    private String title;
    private String text;
    private String imageUrl;
    private String url;
    private PlatformActionListener callback;
    private final List<String> customLabels = new ArrayList<>();
    private final List<View.OnClickListener> customClicks = new ArrayList<>();

    /** There is no sign-in to any platform here; does nothing. */
    public void disableSSOWhenAuthorize() {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** The title link is the same page as the url in every caller; setUrl keeps it. */
    public void setTitleUrl(String titleUrl) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Adds an entry to the share dialog; the logo is not shown, only the label. */
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        customLabels.add(label);
        customClicks.add(listener);
    }

    /**
     * Shows a dialog: the first entry sends the content through Android's ACTION_SEND chooser and
     * reports complete once the chooser has it (or an error when nothing can take it); the other
     * entries run the custom listeners; cancelling reports cancel. context must be an Activity.
     */
    public void show(final Context context) {
        String[] items = new String[customLabels.size() + 1];
        items[0] = "分享到其他应用";
        for (int i = 0; i < customLabels.size(); i++) {
            items[i + 1] = customLabels.get(i);
        }
        new AlertDialog.Builder(context)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        send(context);
                    } else {
                        customClicks.get(which - 1).onClick(null);
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (callback != null) {
                        callback.onCancel(null, 0);
                    }
                })
                .show();
    }

    private void send(Context context) {
        StringBuilder body = new StringBuilder();
        for (String part : new String[]{text, url, imageUrl}) {
            if (!TextUtils.isEmpty(part)) {
                body.append(body.length() > 0 ? "\n" : "").append(part);
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            context.startActivity(Intent.createChooser(send, title));
            if (callback != null) {
                callback.onComplete(null, 0, new HashMap<String, Object>());
            }
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(null, 0, e);
            }
        }
    }
}
