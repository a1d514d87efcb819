/*
 * Lists the phone numbers stored for one contact. The contact's name and id come from intent
 * extras; the id filters a query of phone rows, and each row's type code is turned into a label.
 * Numbers and labels are collected into two parallel lists and then copied into three-column rows
 * for a SimpleAdapter. Touch, item-click and call-button listeners each receive this activity.
 * When the activity is hosted inside a parent, the parent is used as the context for inflation and
 * for the adapter.
 */
package com.draredex.goongoon;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsNumber extends Activity  {	

	/**
	 * Parallel to numberTypes: both lists are added to in the same loop step, so index i in each
	 * describes the same phone row.
	 */
	public List numbers = new ArrayList();	
	public List numberTypes = new ArrayList();	
	public int minSwipeDistance = 50;
	public float lastTouchX;
	public float lastTouchY;
	/**
	 * Starts at 1; onSwipe sets it to 0 for LEFT and to 2 for any other direction.
	 */
	int swipeState =1;
	DraredexHelper settings;
	TextView headerText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A hosted activity inflates through its parent's LayoutInflater, and a standalone one
		// through its own.
		setContentView(LayoutInflater.from(getParent() == null ? this : getParent()).inflate(R.layout.contactsnumber, null));
		settings = new DraredexHelper(this);
		headerText = (TextView) findViewById(R.id.textView1);
		ListView list = (ListView) findViewById(R.id.numberList);		 
		List<HashMap<String,String>> fillMaps = new ArrayList<HashMap<String,String>>();
		list.setTextFilterEnabled(true);
		// NaN means no touch position has been recorded yet.
		lastTouchX = Float.NaN;
		lastTouchY = Float.NaN;
		minSwipeDistance = 50;
		Button callbtn = (Button) findViewById(R.id.call);
		// The filter multiplies each channel by pure green, which zeroes red and blue, and then
		// adds 0xAA to red: a white background becomes (0xAA, 0xFF, 0x00).
		callbtn.getBackground().setColorFilter(new LightingColorFilter(Color.GREEN, 0xFFAA0000));
		// The intent must carry extras, or getExtras() returns null and this line throws.
		String headerName = getIntent().getExtras().getString("name");		
		headerText.setText(headerName);
		// query number		
		Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = " + getIntent().getExtras().getString("contactid"), null, null);
		String number ; 
		// This starting value never reaches a row, because the switch has a default and so assigns
		// type on every pass.
		String type = "Mobile";  
		while (phones.moveToNext())
		{
			number=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			// TYPE_OTHER and every unlisted code both give "Other"; for example, a home fax number
			// is labelled "Other".
			switch (phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				type = "Work";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
				type = "Company Main";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
				type = "Work Mobile";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				type = "Mobile";
				break;	
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				type = "Home";
				break;	
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
				type = "Other";
				break;	
			default:
				type = "Other";
				break;
			}
			numbers.add(number);
			numberTypes.add(type);	

		}
		phones.close();	
		// col2 holds the row index as text, so the second number shows "1".
		for(int i=0;(i<numbers.size());i++)
		{
			HashMap<String,String> addTextFill = new HashMap<String,String>();				
			addTextFill.put("col1", (String) numbers.get(i));
			addTextFill.put("col2", String.valueOf(i));
			addTextFill.put("col3", (String) numberTypes.get(i));
			fillMaps.add(addTextFill);				
		}
		Log.d("debug4", fillMaps.toString());
		SimpleAdapter adapter = null;
		// The adapter uses the same context choice as the inflation in onCreate.
		if(getParent() == null)
		{
			Log.d("debug4", "Adapter created");	
			adapter = new SimpleAdapter (this, fillMaps, R.layout.contactsnumberrow, new String[] {"col1", "col2", "col3"}, new int[] {R.id.cell1,R.id.cell2, R.id.cell3});	
		}
		else
		{
			Log.d("debug4", "Adapter created tab");	
			adapter = new SimpleAdapter (getParent(), fillMaps, R.layout.contactsnumberrow, new String[] {"col1", "col2", "col3"}, new int[] {R.id.cell1,R.id.cell2, R.id.cell3});	
		}	 
		list.setAdapter(adapter);			
		list.setOnTouchListener(new ContactsTouchListener(this));			
		list.setOnItemClickListener(new ContactNumberClickListener(this));		

		callbtn.setOnClickListener(new CallButtonClickListener(this));			
	} 
	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	/**
	 * Any direction that is not LEFT, including null, counts as the other direction.
	 */
	final void onSwipe(SwipeDirection direction) {
		if(direction == SwipeDirection.LEFT)
		{
			swipeState=0;
		}
		else
		{
			swipeState=2;
		}		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result ;
		// The menu key is consumed here and turned into a show-menu broadcast; every other key
		// gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			settings.logDebug("menu clicked");
			settings.sendShowMenuBroadcast();	
			result =  true;
		}
		else 
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}	
}
