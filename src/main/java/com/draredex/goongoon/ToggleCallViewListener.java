/*
 * Switches the call screen to the call controls: it shows the toggle button, the call button and
 * the animated layout, hides the other layout and slides the animated layout up. It acts only
 * while the owner's container is not hidden and a voice service is bound.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

class ToggleCallViewListener implements View.OnClickListener {
    final CommonCallControl owner;
	final ImageButton toggleImageButton;
	final LinearLayout hiddenLayout;
	final Button visibleButton;
	final LinearLayout animatedLayout;

	ToggleCallViewListener(CommonCallControl ownerScreen, ImageButton UpArrow_ImageButton, LinearLayout dialpadLayout_Cnt, Button callButton, LinearLayout keypadLayout_Cnt)
	{
		owner = ownerScreen;
		toggleImageButton = UpArrow_ImageButton;
		hiddenLayout = dialpadLayout_Cnt;
		visibleButton = callButton;
		animatedLayout = keypadLayout_Cnt;
	}

	public void onClick(View view)
	{
		// Both guards must pass; when containerHidden is true or voip is null, the click changes
		// nothing.
		if(!owner.containerHidden) {

			if (owner.voip == null)
				return;

			
			toggleImageButton.setVisibility(View.VISIBLE);
			hiddenLayout.setVisibility(View.GONE);

			visibleButton.setVisibility(View.VISIBLE);
			animatedLayout.setVisibility(View.VISIBLE);

			// The animation starts after the layout is made visible, since an animation on a GONE
			// view would not be seen.
			animatedLayout.startAnimation(owner.slideUpAnimation);
		}
	}
}
