package com.draredex.goongoon;

import android.view.View;

/**
 * No on the exit prompt: closes the prompt and the call goes on.
 */
class ExitDialogNoListener implements View.OnClickListener {
    final CommonCallControl control;

    ExitDialogNoListener(CommonCallControl owner)
    {
        control = owner;
    }

    public void onClick(View v)
    {
        // Only the prompt closes; the call is left as it is.
        control.helper.dismissDialog();
    }
}
