package com.draredex.goongoon;

import android.view.View;

/**
 * Click handler that toggles the profile panel.
 */
class ProfileClickListener2 implements View.OnClickListener {
    final PbxActivity activity;

    ProfileClickListener2(PbxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.toggleProfile();
    }
}
