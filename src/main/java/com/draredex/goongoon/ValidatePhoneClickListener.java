/*
 * Each tap goes straight to the activity's openValidatePhone; the listener keeps no state besides
 * the activity.
 */
package com.draredex.goongoon;

import android.view.View;

/**
 * Opens phone validation.
 */
class ValidatePhoneClickListener implements View.OnClickListener {
    final PbxActivity activity;

    ValidatePhoneClickListener(PbxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openValidatePhone();
    }
}
