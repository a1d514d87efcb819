/*
 * Shows the dialpad layout with a slide-up animation, and hides the call button, the keypad layout
 * and the back button. It also clears the dialed number and sets the toggle icon to the dialpad
 * image. Nothing happens while the owner's container is hidden.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

class ToggleDialpadListener implements View.OnClickListener {
    final CommonCallControl owner;
    final LinearLayout dialpadLayout;
    final Button callButton;
    final LinearLayout keypadLayout;
    final ImageView toggleIcon;
    final ImageButton backButton;
    
    ToggleDialpadListener(CommonCallControl ownerScreen, LinearLayout dialpadLav, Button callBn, LinearLayout keypadLav, ImageView icon, ImageButton backBtn)
    {
        owner = ownerScreen;
        dialpadLayout = dialpadLav;
        callButton = callBn;
        keypadLayout = keypadLav;
        toggleIcon = icon;
        backButton = backBtn;
    }

    public void onClick(View view)
    {
        if(!owner.containerHidden) {

            dialpadLayout.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.GONE);

            // The field is checked for null before clearing; clearing means each opening of the
            // dialpad starts with an empty number.
            if (owner.dialedNumberField != null) {
                owner.dialedNumberField.setText("");
            }

            keypadLayout.setVisibility(View.GONE);
            // The animation starts only after the dialpad is made visible, so the slide can be
            // seen.
            dialpadLayout.startAnimation(owner.slideUpAnimation);
            toggleIcon.setImageResource(R.drawable.dialpad);
            backButton.setVisibility(View.GONE);
        }
    }
}
