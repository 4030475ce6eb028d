/*
 * Creates the app's alert, input, progress and image dialogs without showing them. The banner and
 * image variants share one builder, which loads a remote picture and wires a tap on it to an
 * optional tracking call plus a link opened by type; the close mark only dismisses.
 */
package com.sylara.bshop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.sylara.bshop.BaseActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.FuncRequests;
import com.sylara.bshop.utils.ImageLoader;

/**
 * Builds the app's dialogs; callers set texts and buttons and show them.
 */
public final class DialogFactory {

    public static MyAlertDialog createAlertDialog(Context context) {
        return new MyAlertDialog(context);
    }

    public static MyAlertInputDialog createInputDialog(Context context) {
        return new MyAlertInputDialog(context);
    }

    public static ProgressRotateDialog createProgressDialog(Context context) {
        return new ProgressRotateDialog(context);
    }

    /**
     * The start-up banner (MainActivity).
     */
    public static Dialog createBannerDialog(Context context, String imgUrl, String linkUrl, int linkType,
                                           String addBury, int buryCode) {
        // Builds the same dialog as createImageDialog; only the accepted context type differs.
        return createLinkImageDialog(context, imgUrl, linkUrl, linkType, addBury, buryCode);
    }

    /**
     * The image the user-info reply carries (MeFragment).
     */
    public static Dialog createImageDialog(BaseActivity activity, String imgUrl, String linkUrl, int linkType,
                                          String addBury, int buryCode) {
        return createLinkImageDialog(activity, imgUrl, linkUrl, linkType, addBury, buryCode);
    }

    /**
     * Tapping the image closes the dialog, sends buryCode when addBury is "1" and opens linkUrl by
     * linkType (AppUtils.openByType); the close mark only closes.
     */
    private static Dialog createLinkImageDialog(final Context context, String imgUrl, final String linkUrl,
                                                final int linkType, final String addBury, final int buryCode) {
        // Each call builds a new dialog; nothing is cached.
        final Dialog dialog = new Dialog(context, R.style.transparentFrameWindowStyle);
        dialog.setContentView(R.layout.dialog_image);
        ImageView image = (ImageView) dialog.findViewById(R.id.dialog_image);
        ImageLoader.loadImage(context, imgUrl, image);
        image.setOnClickListener(v -> {
            // Dismissed first, so the dialog is gone whatever the tracking call or openByType then
            // does.
            dialog.dismiss();
            // Only the exact string "1" sends the tracking call; null or any other value skips it.
            if ("1".equals(addBury)) {
                FuncRequests.sendFunc(buryCode, context);
            }
            AppUtils.openByType(context, linkUrl, linkType);
        });
        dialog.findViewById(R.id.dialog_close).setOnClickListener(v -> dialog.dismiss());
        return dialog;
    }
}
