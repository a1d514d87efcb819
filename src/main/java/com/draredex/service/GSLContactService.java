/*
 * A started service, not a bound one, that registers a GSLContentObserver on the contacts vCard
 * URI on its first start command and unregisters it in onDestroy. START_STICKY asks the system to
 * recreate the service after it is killed.
 */
package com.draredex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.draredex.goongoon.DraredexHelper;

public class GSLContactService extends Service {
	
	private GSLContentObserver contentObserver;
	public boolean receiverAdded = false;
	public DraredexHelper helper;
	public long lastInvokeTime = 0;
	
	public GSLContactService() {
		super();
	}
		
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		
		if(helper == null)
		{
			helper = new DraredexHelper(getApplicationContext());
		}
		
		helper.logDebugWithTag("Contact ONSTART CALLED", "CONTACTS");
		
		// The receiverAdded guard keeps repeated start commands from registering duplicate
		// observers. helper is created before this because the observer logs through it.
		if(!receiverAdded)
		{
			contentObserver = new GSLContentObserver(this);
			helper.logDebugWithTag("Contact CHANGED RECEIVER ADDED", "CONTACTS");
			getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_VCARD_URI, false, contentObserver);
			receiverAdded = true;
		}
		
		return START_STICKY;
	
	}
	
	@Override
	public void onDestroy() {
	    try {
	    	if (contentObserver != null)
	    	{
	    		getContentResolver().unregisterContentObserver(contentObserver);
	    	}
	    	
		}
		catch (Exception e) {
		}
		
		super.onDestroy();
	}
	
}
