/*
 * Processes GCM intents on the IntentService worker thread, one intent at a time. Error and
 * deleted-message types, and regular "gcm" messages carrying a "message" extra, are passed as text
 * to sendNotification. That method reads the JSON fType field and routes the payload. Calls and
 * friend updates start DraredexVoip with a marker extra and the raw data. Presence and update
 * messages are saved to preferences and broadcast. A remove notice clears user data. The wake lock
 * from the receiver is released at the end of onHandleIntent.
 */
package com.draredex.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.draredex.goongoon.DraredexHelper;
import com.draredex.goongoon.R;

public class GcmIntentService  extends IntentService {
    
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    

    
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Intents with no extras skip all dispatch but still release the wake lock.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if ("send_error".equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if ("deleted_messages".equals(messageType)) {
                sendNotification("Deleted messages on server: " +
                        extras.toString());
      
            } else if ("gcm".equals(messageType))
            {
            	if(extras.containsKey("message"))
            	{
	                // If it's a regular GCM message, do some work.
	                String data = extras.get("message").toString();
	                sendNotification(data);
            	}
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    
    private void sendNotification(String msg) {
	        DraredexHelper helper = new DraredexHelper(getApplicationContext());

	       	helper.logDebugWithTag("got message : " + msg, "GCM");

	        // Each branch calls getJsonString again on the same text. Type matches ignore case and
	        // are checked in order, so the first matching resource value wins.
	        if(helper.getJsonString(msg, getString(R.string.fType)).equalsIgnoreCase(getString(R.string.valCall)))
	        {
	        	startBackendService(helper,msg);
	        }
	        else if (helper.getJsonString(msg, getString(R.string.fType)).equalsIgnoreCase(getString(R.string.valFRIENDS)))
	        {
	            ProcessFriendsData(helper, msg, false);
	        }
	        
	        else if (helper.getJsonString(msg, getString(R.string.fType)).equalsIgnoreCase(getString(R.string.valFRIENDSYNC)))
	        {
	            ProcessFriendsData(helper, msg, true);
	        }
	        else if (helper.getJsonString(msg, getString(R.string.fType)).equalsIgnoreCase(getString(R.string.valUpdateAvailable)))
	        {
	            ProcessUpdateData(helper, msg);
	        }
	        else if (helper.getJsonString(msg, getString(R.string.fType)).equalsIgnoreCase(getString(R.string.valPresenseUpdate)))
	        {
	        	ProcessPresenseData(helper, msg);
	        }
	        else if (helper.getJsonString(msg, getString(R.string.fType)).equalsIgnoreCase(getString(R.string.valNotify)))
	        {
	        	String valmsg = helper.getJsonString(msg, getString(R.string.fMsg));
	        	// This comparison is case-sensitive, unlike the type checks.
	        	if(valmsg.equals(getString(R.string.valRemove)))
	        	{
	        		String muser = helper.getJsonString(msg, getString(R.string.MUSER));
	        		String authPIN = helper.getJsonString(msg, getString(R.string.AuthPIN));
	        		String storedMUser = DraredexHelper.prefs.getString(getString(R.string.puser_name),"");
	        		String storedPri = helper.decryptField(DraredexHelper.prefs.getString(getString(R.string.pauth_id),""));
	        		
	        		// Data is cleared only when the pushed MUSER equals the stored user name and
	        		// AuthPIN equals the decrypted stored pauth_id value.
	        		if(muser.equals(storedMUser) && storedPri.equals(authPIN))
	        		{
	        			//delete data
	        			helper.clearUserData();
	        			
	        			//publish msg to logout
	        			Intent intent = new Intent(getApplicationContext(),DraredexVoip.class);
	        			intent.putExtra(getString(R.string.ExtraGCMRemove), true);
	        			intent.putExtra("data", msg);
	        			startService(intent);
	        		}
	        	}
	        }
    }

    /**
     * Stores the presence under a preference key equal to the user id and commits synchronously.
     * It then broadcasts updatepbxlist so listeners read the new value.
     */
    private void ProcessPresenseData(DraredexHelper helper, String msg) {
		String userid = helper.getJsonString(msg, getString(R.string.rUserid));
		String presence = helper.getJsonString(msg, getString(R.string.rPresence));
		
		helper.logDebugWithTag("GOT PUSH PRESENSE DATA "+userid+":"+presence, "GCMPING");
		
		DraredexHelper.prefsEditor.putString(userid,presence);
		DraredexHelper.prefsEditor.commit();
		
		//broadcast to trigger update of view
		sendBroadcast(new Intent(getString(R.string.updatepbxlist)));
		helper.logDebugWithTag("sent update broadcast "+userid+":"+presence, "GCMPING");
	}
	/**
	 * Saves the raw message under "updatedata" before broadcasting it with a "data" extra, so the
	 * message can still be read after the broadcast.
	 */
	private void ProcessUpdateData(DraredexHelper helper, String msg) {
        Intent broadcast = new Intent(getString(R.string.socialupdateavailable));
        broadcast.putExtra("data", msg);
        
        DraredexHelper.prefsEditor.putString("updatedata", msg);
		DraredexHelper.prefsEditor.commit();
        
        sendBroadcast(broadcast);
	}
	/**
	 * Exactly one of the two friends extras is set to "Y", chosen by isSync, and the raw message
	 * is added alongside it.
	 */
	private void ProcessFriendsData(DraredexHelper helper, String msg,boolean isSync) {
		
		Intent i = new Intent(getApplicationContext(),DraredexVoip.class);
		if(isSync)
			i.putExtra(getString(R.string.ExtraFriendsSYNC), "Y");
		else
			i.putExtra(getString(R.string.ExtraFriends), "Y");
		i.putExtra("data", msg);
		startService(i);
	}
	/**
	 * A pushed call reaches DraredexVoip as the "Y" ExtraIncoming marker plus the raw message.
	 */
	private void startBackendService(DraredexHelper helper,String msg) {
		Intent appIntent = new Intent(getApplicationContext(), DraredexVoip.class);
	    
	    appIntent.putExtra(getString(R.string.ExtraIncoming), "Y");
		 
	    appIntent.putExtra("data", msg);
	    startService(appIntent);
	}
	
	
	
}
