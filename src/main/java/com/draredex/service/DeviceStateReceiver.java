/*
 * Reacts to data-state and connectivity-change broadcasts by deciding whether to schedule an alarm
 * through DraredexHelper. It schedules only when all of these hold: PBX is activated, the PBX_PAGE
 * preference equals "Y" ignoring case, the stored GCM registration id is not empty, more than
 * pingPeriod has passed since the last successful ping, and an active network is connected. Any
 * exception is swallowed.
 */
package com.draredex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draredex.goongoon.DraredexHelper;
import com.draredex.goongoon.R;

public class DeviceStateReceiver extends BroadcastReceiver {

	private static final String ACTION_DATA_STATE_CHANGED = "android.intent.action.ANY_DATA_STATE";
	private static final String THIS_FILE = "Device State";
	/**
	 * 60*60*1000 = 3,600,000 ms. A device that has never pinged reads 0 as the last ping time, so
	 * the elapsed time is the whole epoch clock and exceeds this.
	 */
	public int pingPeriod = 60*60*1000; //1 hour
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		 String action =  intent.getAction();
		 try 
		 {
			 if (action.equals(ACTION_DATA_STATE_CHANGED) || action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
			 {
			  // Created before reading DraredexHelper.prefs, which is a static field this constructor
			  // is expected to set.
			  DraredexHelper helper = new DraredexHelper(ctx);
			   //draredex tune in ping time
			  long lastSuccessfulPBXPing = DraredexHelper.prefs.getLong(ctx.getString(R.string.LASTGCMPINGTIME), 0);
		
				//get the data for PBX page and PBXACTIVATED now
				String pbxPageFlag = DraredexHelper.prefs.getString("PBX_PAGE", "Y");
				boolean pbxActivated = DraredexHelper.prefs.getBoolean(ctx.getString(R.string.PBXACTIVATED), false);
				String gcmId = DraredexHelper.prefs.getString(ctx.getString(R.string.GCM_REG_ID), "");

						if(pbxActivated && pbxPageFlag.equalsIgnoreCase("Y") && !gcmId.equalsIgnoreCase(""))
			  			{
			  				if((System.currentTimeMillis() - lastSuccessfulPBXPing) > pingPeriod)
				            {
				            	ConnectivityManager conmanag = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
				        		NetworkInfo netinfo = conmanag.getActiveNetworkInfo();
				        		// getActiveNetworkInfo returns null when there is no default
				        		// network, and that case is treated as disconnected.
				        		boolean isConnected =  netinfo == null ? false: netinfo.isConnected();
				        				
				        		if(isConnected)
					            {
						            helper.logDebugWithTag("SETIING OS ALARM FROM DEVICE STATE RECEIVER", "CONNECTIVITY");	            		
					        		helper.scheduleAlarm(3000);
					            }
				            }
			  			}
			 }
		 }  
		  catch(Exception e)
		  {
		  }

	}
}
