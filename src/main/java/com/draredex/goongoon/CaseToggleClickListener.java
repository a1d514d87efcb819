/*
 * Advances the dial pad's case mode by one, redraws the letter row in that case, and shows the
 * icon for the mode.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Cycles the letter case: 0 lower, 1 the next letter upper, 2 all upper.
 */
class CaseToggleClickListener implements View.OnClickListener {
    static final int[] CASE_IMAGES = { R.drawable.up_grey, R.drawable.up_white, R.drawable.up_grn };
    final DialPad dialPad;

    CaseToggleClickListener(DialPad owner)
    {
        dialPad = owner;
    }

    public void onClick(View v)
    {
        // The mode wraps from 2 back to 0. It indexes CASE_IMAGES, so that array needs one image
        // for each mode.
        dialPad.caseMode = (dialPad.caseMode + 1) % 3;
        dialPad.updateCase((LinearLayout) dialPad.findViewById(R.id.linAlpha1));
        dialPad.caseButton.setImageResource(CASE_IMAGES[dialPad.caseMode]);
    }
}
