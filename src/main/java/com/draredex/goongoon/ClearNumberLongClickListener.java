/*
 * Clears the whole dialed number when its view is long-pressed.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.EditText;

class ClearNumberLongClickListener implements View.OnLongClickListener {
    final CommonCallControl control;
  
    ClearNumberLongClickListener(CommonCallControl owner)
    {
        control = owner;
    }

    @Override
    public boolean onLongClick(View view)
    {                       
        ((EditText)control.findViewById(R.id.txtShowNumber)).setText("");
        // Returning false reports the long press as not consumed, so the framework's default
        // long-press handling can still follow.
        return false;
    }
}
