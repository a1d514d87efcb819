package com.draredex.goongoon;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The dial pad tab: an activity group that shows DialPad as its child. DialPad's layout is
 * inflated from this group, so the layout's onClick handlers land here and go on to DialPad.
 */
public class TabDialPad extends ActivityGroup {

	DialPad dialPad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DialPad runs under the id "DialPad"; its window's decor view becomes this group's
		// content.
		setContentView(getLocalActivityManager().startActivity("DialPad",
				new Intent(this, DialPad.class)).getDecorView());
	}

	public void onBtnClicked(View v) {
		// dialPad must hold the child before any button is pressed.
		dialPad.onBtnClicked(v);
	}

	public void onAlphaBtnClicked(View v) {
		dialPad.onAlphaBtnClicked(v);
	}

	public void onCallClicked(View v) {
		dialPad.onCallClicked(v);
	}
}
