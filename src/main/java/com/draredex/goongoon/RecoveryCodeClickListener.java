/*
 * Generates a random code and stores it with the current time in preferences. It then refreshes
 * the profile, shows the code to the user and calls requestRecoveryCode.
 */
package com.draredex.goongoon;

import android.view.View;

class RecoveryCodeClickListener implements View.OnClickListener {
    final PbxActivity activity;

    RecoveryCodeClickListener(PbxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int code = activity.helper.randomId();
        DraredexHelper.prefsEditor.putString("gencode", "" + code);
        DraredexHelper.prefsEditor.putLong("gencodetime", System.currentTimeMillis());
        // The commit happens before fillProfile and requestRecoveryCode run, so both can read the
        // new values.
        DraredexHelper.prefsEditor.commit();
        activity.fillProfile();
        activity.showError("Receovery Code : " + code + "\nthis will be valid for the next 3 minutes");
        activity.requestRecoveryCode();
    }
}
