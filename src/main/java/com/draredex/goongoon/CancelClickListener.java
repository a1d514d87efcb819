package com.draredex.goongoon;

import android.view.View;

/**
 * Default cancel button of showConfirmDialog: closes that dialog.
 */
class CancelClickListener implements View.OnClickListener {
    final DraredexHelper helper;

    CancelClickListener(DraredexHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(View v) {
        // Dismisses whichever dialog the helper holds when the click happens.
        helper.dismissDialog();
    }
}
