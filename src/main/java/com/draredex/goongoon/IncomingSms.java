/*
 * Handles incoming SMS for phone-number verification. Every SMS first triggers the contact
 * broadcast. Then each PDU is checked: the sender must end with the stored "localno", and the body
 * must equal the verification-code text plus the stored "random" value, ignoring case. A match
 * within 15 seconds of "randomtstamp" stores the number, sets "Vlocal", broadcasts
 * ACTION_SMS_VERIFIED and clears the random value and its timestamp.
 */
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
		DraredexHelper helper = new DraredexHelper(context);
		try {
			if (bundle != null) {
				// One message can arrive as several PDUs, and each is checked on its own.
				final Object[] pdusObj = (Object[]) bundle.get("pdus");
				for (int i = 0; i < pdusObj.length; i++) {
					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					String phoneNumber = currentMessage.getDisplayOriginatingAddress();

					String message = currentMessage.getDisplayMessageBody();
					String localNo = helper.prefs.getString("localno", "");
					String random = helper.prefs.getString("random", "");
					Long timestamp = helper.prefs.getLong("randomtstamp", 0);
					helper.logDebug("local "+phoneNumber + " message  " + message);
					helper.logDebug("local "+localNo + " message  " + random);
					// Checking only the ending lets a sender such as "+15551234567" match a stored
					// "5551234567".
					if (phoneNumber.endsWith(localNo) && message.equalsIgnoreCase(context.getString(R.string.verification_code) +  random) )
					{
						// The window is 15000 ms: a code stamped 10 s ago passes and one from 20 s
						// ago fails. A timestamp of 0 always fails.
						if(System.currentTimeMillis()-timestamp < 15000)
						{
							helper.logDebug("Match found");
							helper.prefsEditor.putString("Verified_Num", phoneNumber);
							helper.prefsEditor.putBoolean("Vlocal", true);
							helper.prefsEditor.commit();
							helper.logDebug("Number Verified");
							context.sendBroadcast(new Intent(context.getString(R.string.ACTION_SMS_VERIFIED)));
							// Clearing the code and timestamp means a repeat of the same SMS no
							// longer matches.
							helper.prefsEditor.putString("random", "");
							helper.prefsEditor.putLong("randomtstamp", 0);
							helper.prefsEditor.commit();
							
						}
						else
						{
							helper.logDebug("time exceeded " + (System.currentTimeMillis()-timestamp) );
						}
					}
					else
					{
						helper.logDebug("Match not found");
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Any failure, such as missing "pdus", is only logged.
			helper.logDebug(""+e.getMessage());
		}
	}

}
