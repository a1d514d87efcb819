package com.draredex.goongoon;

import android.view.View;

/**
 * Despite the name, opens phone validation.
 */
class SyncClickListener implements View.OnClickListener {
    final PbxActivity activity;

    SyncClickListener(PbxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openValidatePhone();
    }
}
