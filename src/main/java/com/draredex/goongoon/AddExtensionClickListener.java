/*
 * Click handler that passes every tap straight to the activity's showAddExtensionDialog, keeping
 * no state besides the activity reference.
 */
package com.draredex.goongoon;

import android.view.View;

/**
 * Opens the add-extension dialog.
 */
class AddExtensionClickListener implements View.OnClickListener {
    final PbxActivity activity;

    AddExtensionClickListener(PbxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showAddExtensionDialog();
    }
}
