package com.draredex.goongoon;

import android.view.View;

/**
 * Despite the name, opens the add-extension dialog.
 */
class ReloadClickListener implements View.OnClickListener {
    final PbxActivity activity;

    ReloadClickListener(PbxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showAddExtensionDialog();
    }
}
