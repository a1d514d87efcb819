package com.draredex.goongoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

public class IncomingSms extends BroadcastReceiver {

	final SmsManager smsManager = SmsManager.getDefault();
	@Override
	public void onReceive(Context context, Intent intent) {
		context.sendBroadcast(new Intent(context.getString(R.string.contactbroadcast)));
		// Retrieves a map of extended data from the intent.
		final Bundle bundle = intent.getExtras();
		DraredexHelper g = new DraredexHelper(context);
		try {
			if (bundle != null) {
				final Object[] pdusObj = (Object[]) bundle.get("pdus");
				for (int i = 0; i < pdusObj.length; i++) {
					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					String phoneNumber = currentMessage.getDisplayOriginatingAddress();

					String senderNum = phoneNumber;
					String message = currentMessage.getDisplayMessageBody();
					String localNo = g.prefs.getString("localno", "");
					String random = g.prefs.getString("random", "");
					Long timestamp = g.prefs.getLong("randomtstamp", 0);
					g.logDebug("local "+senderNum + " message  " + message);
					g.logDebug("local "+localNo + " message  " + random);
					if (phoneNumber.endsWith(localNo) && message.equalsIgnoreCase(context.getString(R.string.verification_code) +  random) )
					{
						if(System.currentTimeMillis()-timestamp < 15000)
						{
							g.logDebug("Match found");
							g.prefsEditor.putString("Verified_Num", phoneNumber);
							g.prefsEditor.putBoolean("Vlocal", true);
							g.prefsEditor.commit();
							g.logDebug("Number Verified");
							context.sendBroadcast(new Intent(context.getString(R.string.ACTION_SMS_VERIFIED)));
							g.prefsEditor.putString("random", "");
							g.prefsEditor.putLong("randomtstamp", 0);
							g.prefsEditor.commit();
							
						}
						else
						{
							g.logDebug("time exceeded " + (System.currentTimeMillis()-timestamp) );
						}
					}
					else
					{
						g.logDebug("Match not found");
					}
				}
			}
		} 
		catch (Exception e) 
		{
			g.logDebug(""+e.getMessage());
		}
	}

}
