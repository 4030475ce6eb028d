package com.sylara.bshop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.sylara.bshop.R;

/**
 * Shows one drawable with a close mark under it; the close mark only calls the listener.
 */
public class MyDialog extends Dialog {

    public interface OnCloseListener {
        void onClose();
    }

    public MyDialog(Context context, int imageRes, final OnCloseListener listener) {
        super(context, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_image);
        ((ImageView) findViewById(R.id.dialog_image)).setImageResource(imageRes);
        findViewById(R.id.dialog_close).setOnClickListener(v -> listener.onClose());
    }
}
