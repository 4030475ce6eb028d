package com.sylara.bshop.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialog: title, message and up to three buttons set by the caller.
 */
public class MyAlertDialog extends AlertDialog {

    public MyAlertDialog(Context context) {
        super(context);
    }
}
