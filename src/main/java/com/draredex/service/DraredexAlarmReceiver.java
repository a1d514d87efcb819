/*
 * Handles alarm and boot broadcasts. On BOOT_COMPLETED it only schedules a custom alarm 40000 ms
 * out. On any other intent it sends heartbeats, broadcasts the NAT action and schedules the next
 * alarm 298000 ms out. That non-boot work runs only when PBX is activated, PBX_PAGE is "Y" and the
 * incoming force-close preference is not "Y". All exceptions are swallowed.
 */
package com.draredex.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draredex.goongoon.DraredexHelper;
import com.draredex.goongoon.R;

public class DraredexAlarmReceiver extends BroadcastReceiver {
	
	   public DraredexAlarmReceiver() {
			super();
	   }
	
	@Override
        public void onReceive(Context context, Intent intent) {


			DraredexHelper helper = new DraredexHelper(context);
			helper.logDebugWithTag("ON RECEIVE", "BOOT");
			
				boolean isBoot = false;
				try {
						String pbxPageFlag = DraredexHelper.prefs.getString("PBX_PAGE", "Y");
						boolean pbxActivated = DraredexHelper.prefs.getBoolean(context.getString(R.string.PBXACTIVATED), false);

						// The force-close flag is stored under "val" prefixed to the chkIncoming
						// resource string, the same key DraredexCustomAlarm reads.
						String preferenceKey =	"val"+	context.getString(R.string.chkIncoming);																		
						String forcecloseVal = DraredexHelper.prefs.getString(preferenceKey, "");
						try {
						      String action = intent.getAction();
						      if(action != null)
						      {
						    	  if(action.equals("android.intent.action.BOOT_COMPLETED"))
			                		{
			                			//boot
			                			isBoot = true;
			                			helper.logDebugWithTag("setting boot os to 40000", "BOOT");
			                			helper.scheduleCustomAlarm(40000);
			                		}
						      }

						} catch (Exception e) {
						}

						// if PBX Page preference is not equal to Y - do not schedule the next alarm
								if(pbxActivated && (pbxPageFlag.equalsIgnoreCase("Y") && !forcecloseVal.equalsIgnoreCase("Y")))
								{
									//only set schedule and call heartbeat if boot is false
									
									if(!isBoot)
									{	
										helper.sendHeartbeats();
										context.sendBroadcast(new Intent(context.getString(R.string.natbroadcast)));
										helper.logDebugWithTag("SETTING OS ALARM draredex alarm", "ALARM");
										helper.scheduleAlarm(298000);
										helper.logDebugWithTag("GCM HEARTBEAT & NAT SENT "+System.currentTimeMillis(), "drareDexAlarm");
								 	helper.logDebugWithTag("GCM NAT BOOT", "BOOT");
									}
								}
								else
								{
									// Reached when any of the three preference conditions fails,
									// so this log also covers PBX being inactive or PBX_PAGE not
									// being "Y".
									helper.logDebugWithTag("Force close set to true,not setting timer ", "drareDexAlarm");
								}
					

						
						
				}
			  	catch (Exception e)
				{
					
				}
			
        }
	
	/**
	 * Scans every running service, with Integer.MAX_VALUE lifting the result cap, and matches on
	 * the fully qualified class name. Returns false when none matches.
	 */
	private boolean isMyServiceRunning(Context context,Class serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	  		  if (serviceClass.getName().equals(service.service.getClassName())) {
	  			  return true;
	              }
	         }
	        return false;
	}
	
	 
	
}
