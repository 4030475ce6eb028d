package com.sylara.bshop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sylara.bshop.R;

/**
 * A spinning progress mark with an optional message below it.
 */
public class ProgressRotateDialog extends Dialog {

    private final TextView messageView;

    public ProgressRotateDialog(Context context) {
        super(context, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_progress_rotate);
        messageView = (TextView) findViewById(R.id.progress_message);
    }

    /**
     * An empty message hides the text.
     */
    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
