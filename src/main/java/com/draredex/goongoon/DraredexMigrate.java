/*
 * Responds to broadcasts whose "appInfo" extra equals "com.draredex", ignoring case. It reads
 * stored account values from preferences and sends them back in a
 * "DRAREDEX_MIGRATE_SERVICE_RESPONSE" broadcast that only receivers holding the MIGRATE permission
 * get. Intents without the extra are ignored.
 */
package com.draredex.goongoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DraredexMigrate extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if(intent.hasExtra("appInfo"))
		{
			Bundle bundle = intent.getExtras();
			String value = bundle.getString("appInfo");	
			
			if(value.equalsIgnoreCase("com.draredex"))
			{
				DraredexHelper helper = new DraredexHelper(context);			
				String authId = helper.prefs.getString(context.getString(R.string.auth_id), "");
				String brandCode = helper.prefs.getString(context.getString(R.string.brand_code), "");
				String password = helper.prefs.getString(context.getString(R.string.password), "");	
				String uName = helper.prefs.getString(context.getString(R.string.verified_name),"");
				String pName = helper.prefs.getString(context.getString(R.string.puser_name),"");
				String pAuth = helper.prefs.getString(context.getString(R.string.pauth_id), "");
				String ppass =helper.prefs.getString(context.getString(R.string.ppassword), "");
				String btn = helper.prefs.getString(context.getString(R.string.btn),"");
				String vNum = helper.prefs.getString(context.getString(R.string.verified_num), "");
				// serverVerified defaults to true when unset, and the PBX flag to false.
				boolean serverVerified = helper.prefs.getBoolean("serverVerified",true);
				boolean pbx_activated = helper.prefs.getBoolean(context.getString(R.string.PBXACTIVATED), false);
				
				Intent i = new Intent("DRAREDEX_MIGRATE_SERVICE_RESPONSE");
				// The three lengths in arg1 to arg3 describe the pieces packed into arg4.
				i.putExtra("arg1", authId.length());
				i.putExtra("arg2", brandCode.length());
				i.putExtra("arg3", password.length());
				
				i.putExtra("arg5",uName);
				i.putExtra("arg6",pName);				
				i.putExtra("arg7",ppass);
				i.putExtra("arg8",btn);
				i.putExtra("arg9",vNum);
				
				
				i.putExtra("arg10",serverVerified);
				i.putExtra("arg11", pbx_activated);
				i.putExtra("arg12",pAuth);
				
				i.putExtra("package",context.getApplicationContext().getPackageName());
				
				// Concatenates brand-code length, auth id, password length, brand code, auth-id
				// length and password. For example, brand "AB", id "x1" and password "pw9" give
				// "2x13AB2pw9", which is then base64-encoded.
				i.putExtra("arg4", helper.base64Encode(brandCode.length() + authId + password.length() + brandCode + authId.length() + password));
				// The permission string limits delivery to receivers that hold it.
				context.sendBroadcast(i, "com.draredex.permission.MIGRATE");
				Log.d("debug4","broadcast sent from lite");
			}
			
		}		
	}

}
