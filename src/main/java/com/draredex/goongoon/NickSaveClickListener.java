/*
 * Checks the sanitized name typed into the dialog, then does one of three things: shows an error,
 * sends the name with fieldName through sendApproveRequest and closes the dialog, or just closes
 * the dialog.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.EditText;

/**
 * Saves a changed field through sendApproveRequest; an unchanged value just closes the dialog,
 * unless it is empty.
 */
class NickSaveClickListener implements View.OnClickListener {
    final PbxActivity activity;
    final EditText input;
    final String originalValue;
    final String fieldName;

    NickSaveClickListener(PbxActivity activity, EditText input, String originalValue, String fieldName) {
        this.activity = activity;
        this.input = input;
        this.originalValue = originalValue;
        this.fieldName = fieldName;
    }

    @Override
    public void onClick(View v) {
        String nName = input.getText().toString();
        // Sanitizing runs before both the comparison and the length checks, so both see the
        // cleaned text.
        nName = activity.helper.sanitizeText(nName, true);
        boolean valid = true;
        activity.helper.hideKeyboard(input);
        // The comparison ignores case, so changing only the case ("bob" to "Bob") just dismisses.
        // An empty name enters this branch and is rejected.
        if (!originalValue.equalsIgnoreCase(nName) || nName.length() == 0) {
            // Accepted lengths run from 1 to 10 characters; 11 characters gets the max-length
            // notice.
            if (nName.length() == 0 || nName.length() > 10) {
                String errorMsg = (nName.length() == 0) ? activity.getString(R.string.MinNameNotice) : activity.getString(R.string.MaXNickNotice);
                valid = false;
                // An invalid name shows the error and keeps the dialog open.
                activity.showError(errorMsg);
            }
            if (valid) {
                activity.sendApproveRequest(fieldName, nName);
                activity.dialog.dismiss();
            }
        } else {
            activity.dialog.dismiss();
        }
    }
}
