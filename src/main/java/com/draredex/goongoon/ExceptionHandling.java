/*
 * Activity that logs one debug line through the helper and shows the demoview layout.
 */
package com.draredex.goongoon;

import android.app.Activity;
import android.os.Bundle;

public class ExceptionHandling extends Activity {
	DraredexHelper helper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new DraredexHelper(this);
		helper.logDebug("Actiovity exception");
		setContentView(R.layout.demoview);
	}

}
