/*
 * Click handler whose onClick does nothing, although it holds the activity reference.
 */
package com.draredex.goongoon;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
    final PbxActivity activity;

    NoOpClickListener(PbxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
    }
}
