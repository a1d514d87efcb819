package com.draredex.goongoon;

import android.view.View;

/**
 * Yes on the exit prompt: closes the prompt and ends the call.
 */
class ExitDialogYesListener implements View.OnClickListener {
    final CommonCallControl control;

    ExitDialogYesListener(CommonCallControl owner)
    {
        control = owner;
    }

    public void onClick(View v)
    {
        // The prompt is dismissed first, so it is gone before the call ends.
        control.helper.dismissDialog();
        control.endCall();
    }
}
