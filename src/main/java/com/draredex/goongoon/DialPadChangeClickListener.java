package com.draredex.goongoon;

import android.view.View;
import android.widget.ImageView;

/**
 * Swaps the number pad and the letter pad; the image shows the pad the next click brings.
 */
class DialPadChangeClickListener implements View.OnClickListener {
    final DialPad dialPad;
    final ImageView image;

    DialPadChangeClickListener(DialPad owner, ImageView changeImage)
    {
        dialPad = owner;
        image = changeImage;
    }

    public void onClick(View v)
    {
        // The number pad's visibility is the only state kept. The image names the other pad: the
        // letter pad shows the dialpad image.
        boolean toAlpha = dialPad.numberLayout.getVisibility() == View.VISIBLE;
        dialPad.numberLayout.setVisibility(toAlpha ? View.GONE : View.VISIBLE);
        dialPad.alphaLayout.setVisibility(toAlpha ? View.VISIBLE : View.GONE);
        image.setImageResource(toAlpha ? R.drawable.dialpad : R.drawable.dialpad_alpha);
    }
}
