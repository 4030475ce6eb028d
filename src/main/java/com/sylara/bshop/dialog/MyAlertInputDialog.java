package com.sylara.bshop.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

/**
 * Alert dialog with one text field under the message (the page's prompt()).
 */
public class MyAlertInputDialog extends AlertDialog {

    private final EditText input;

    public MyAlertInputDialog(Context context) {
        super(context);
        input = new EditText(context);
        setView(input);
    }

    public String getInputString() {
        return input.getText().toString();
    }
}
