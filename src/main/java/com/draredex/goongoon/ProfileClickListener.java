/*
 * Click handler that passes every tap to the activity's toggleProfile, keeping only the activity
 * reference.
 */
package com.draredex.goongoon;

import android.view.View;

class ProfileClickListener implements View.OnClickListener {
    final PbxActivity activity;

    ProfileClickListener(PbxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.toggleProfile();
    }
}
