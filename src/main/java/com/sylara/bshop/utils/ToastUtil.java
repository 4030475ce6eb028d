/*
 * Shows toasts through two cached static Toast instances. One is a plain text toast shared by
 * showToast and showCenteredToast. The other is a custom-view toast with an icon, used by the
 * error and success helpers. Reusing an instance updates it in place, and each cached toast keeps
 * the context from its first call.
 */
package com.sylara.bshop.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sylara.bshop.R;

public class ToastUtil {
    private static Toast customToast = null;

    public static void showErrorRes(Context context, int contentRes) {
        // Resolves the string resource with the given context and passes the text to showError.
        showError(context, context.getResources().getString(contentRes));
    }

    public static void showError(Context context, String content) {
        showToastWithIcon(context, content, R.mipmap.img_toest_exclamation);
    }

    public static void showSuccessRes(Context context, int contentRes) {
        showSuccess(context, context.getResources().getString(contentRes));
    }

    public static void showSuccess(Context context, String content) {
        showToastWithIcon(context, content, R.mipmap.img_toest_right);
    }

    public static void showToast(Context context, CharSequence msg) {
        // The first call creates the toast with this context, and later calls only change its
        // text. Gravity set earlier by showCenteredToast therefore stays in effect.
        if (customToast == null) {
            customToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            customToast.setText(msg);
        }
        customToast.show();
    }

    private static String lastMessage;

    private static Toast toast;

    private static long lastShowTime;

    private static long currentTime;

    public static void showToastWithIcon(Context context, String tips, int resid) {
        View view = View.inflate(context, R.layout.toast_layout, null);
        TextView content = (TextView) view.findViewById(R.id.content);
        content.setText(tips);
        Drawable imgDrawable = context.getResources().getDrawable(resid);
        // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
        // drawable's minimum size; the icon sits left of the text.
        imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
        content.setCompoundDrawables(imgDrawable, null, null, null);
        // A new view is inflated on every call. The first call attaches it to a new centered
        // toast, and later calls attach it only when the text differs from lastMessage.
        if (toast == null) {
            toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(view);
            toast.show();
            lastShowTime = System.currentTimeMillis();
        } else {
            currentTime = System.currentTimeMillis();
            // Repeated text re-shows the existing toast only when the clock has moved past
            // lastShowTime. New text replaces the view and is stored in lastMessage.
            if (tips.equals(lastMessage)) {
                if (currentTime - lastShowTime > 0) {
                    toast.show();
                }
            } else {
                lastMessage = tips;
                content.setText(tips);
                toast.setView(view);
                toast.show();
            }
        }
        lastShowTime = currentTime;

    }

    public static Toast showCenteredToast(Context context, CharSequence msg) {
        if (customToast == null) {
            customToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            customToast.setText(msg);
        }
        // Centering is applied to the shared instance, so later showToast calls also appear
        // centered.
        customToast.setGravity(Gravity.CENTER, 0, 0);
        customToast.show();
        return customToast;
    }
}
