/*
 * Cancel-style click handler for the activity's current dialog: it first hides the soft keyboard
 * from the given input field, then dismisses activity.dialog.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.EditText;

class DialogDismissClickListener implements View.OnClickListener {
    final PbxActivity activity;
    final EditText input;

    DialogDismissClickListener(PbxActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(View v) {
        activity.helper.hideKeyboard(input);
        activity.dialog.dismiss();
    }
}
