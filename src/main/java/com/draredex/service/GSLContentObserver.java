/*
 * Watches contact changes for GSLContactService and turns them into a contactbroadcast intent,
 * throttled through the service's shared lastInvokeTime field.
 */
package com.draredex.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;

import com.draredex.goongoon.R;

class GSLContentObserver extends ContentObserver {
	
		final GSLContactService service;
		
        public GSLContentObserver(GSLContactService contactservice) {
                super(null);
                this.service = contactservice;
        }

        @Override
        public void onChange(boolean selfChange) {
                super.onChange(selfChange);
              // broadcast at most once per second
              if(System.currentTimeMillis() - service.lastInvokeTime > 1000)
              {
	              // lastInvokeTime starts at 0, so the first change always broadcasts. A change at
	              // 5000 ms after one at 4500 ms differs by only 500 and is dropped.
	              service.lastInvokeTime = System.currentTimeMillis();
                  Intent broadcast = new Intent(service.getString(R.string.contactbroadcast));
                  service.sendBroadcast(broadcast); 
              }
        }
                
        
        @SuppressLint("NewApi")
		@Override
        public void onChange(boolean selfChange, Uri uri) {
                // The default two-argument onChange calls the one-argument one, so this call also
                // runs the throttled broadcast.
                super.onChange(selfChange, uri);
                // Relies on helper being set by the service's onStartCommand before the observer is
                // registered.
                service.helper.logDebugWithTag("Contact changed uri", "CONTACTS");
        }
}
