package com.draredex.goongoon;

import android.app.Activity;
import android.os.Bundle;

public class ExceptionHandling extends Activity {
	DraredexHelper prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new DraredexHelper(this);
		prefs.logDebug("Actiovity exception");
		setContentView(R.layout.demoview);
	}

}
