/*
 * Click handler that passes every tap to the activity's openChangeName, holding only the activity
 * reference.
 */
package com.draredex.goongoon;

import android.view.View;

class NameClickListener implements View.OnClickListener {
    final PbxActivity activity;

    NameClickListener(PbxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openChangeName();
    }
}
