/*
 * Runs when the custom alarm fires. If PBX_PAGE is "Y" and the incoming force-close preference is
 * not "Y", it schedules a 10000 ms alarm and starts DraredexVoip with isBoot set to true.
 * Exceptions are printed and otherwise ignored.
 */
package com.draredex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draredex.goongoon.DraredexHelper;
import com.draredex.goongoon.R;

public class DraredexCustomAlarm extends BroadcastReceiver {
	
	  public DraredexCustomAlarm() {
			super();
	   }
	
	@Override
        public void onReceive(Context context, Intent intent) {


			DraredexHelper helper = new DraredexHelper(context);
			helper.logDebugWithTag("DRAREDEX CUSTOM RECEIVE", "BOOT");
			
			try {
				String pbxPageFlag = DraredexHelper.prefs.getString("PBX_PAGE", "Y");
				boolean pbxActivated = DraredexHelper.prefs.getBoolean(context.getString(R.string.PBXACTIVATED), false);									
				String forcecloseVal = DraredexHelper.prefs.getString("val"+context.getString(R.string.chkIncoming), "");

				if(pbxPageFlag.equalsIgnoreCase("Y") && !forcecloseVal.equalsIgnoreCase("Y"))
				{
					//scheduling the next alarm
					 helper.scheduleAlarm(10000);
					 
					 //start service
					 Intent appIntent = new Intent(context, DraredexVoip.class);
					 appIntent.putExtra("isBoot", true);
					 // startService is called on each qualifying alarm. Repeated calls deliver
					 // another start command to the running service rather than creating a second
					 // instance.
					 context.startService(appIntent);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
        }
	
}
