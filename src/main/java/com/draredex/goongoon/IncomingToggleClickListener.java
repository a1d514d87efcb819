/*
 * Reads the stored incoming-call flag (true when unset), negates it and passes the result to
 * sendDndStatus; this listener writes nothing back itself.
 */
package com.draredex.goongoon;

import android.view.View;

class IncomingToggleClickListener implements View.OnClickListener {
    final PbxActivity activity;

    IncomingToggleClickListener(PbxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        boolean enabled = !DraredexHelper.prefs.getBoolean(activity.getString(R.string.chkIncoming), true);
        activity.sendDndStatus(enabled);
    }
}
