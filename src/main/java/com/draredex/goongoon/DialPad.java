/*
 * Runs a dial pad that must be hosted inside a TabDialPad, which it registers itself with on
 * creation. On create it registers one status receiver, binds the DraredexVoip service through the
 * application context, and loads a one-shot "doDial" number from preferences, then clears it.
 * Digit and letter buttons insert text at the cursor of dialField. The two call buttons either
 * redial what was typed, restoring "lastDial" when the field is empty, or act on the "BIVR"
 * preference. onRestart reloads "doDial" and refreshes the registration text and balance from the
 * bound service, and onDestroy unbinds and unregisters.
 */
package com.draredex.goongoon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draredex.service.DraredexVoip;

@SuppressLint("NewApi")
public class DialPad extends Activity {

	EditText dialField;
	DraredexVoip voipService;	
	TextView registrationText;	
	TextView balanceText;	
	private View.OnTouchListener dialTouchListener;
	private String userData = "";
	private boolean numericMode = true;
	DraredexHelper settings;
	public int caseMode=0;
	ImageButton caseButton;
	LinearLayout alphaLayout,numberLayout;
	/**
	 * The touch listener is created here, before onCreate, so it exists when onCreate attaches it
	 * on newer platforms.
	 */
	public DialPad()
	{
		super();
		dialTouchListener = new DialPadTouchListener(this);
	}

	/**
	 * The same connection object is passed to bindService and unbindService, so it must not be
	 * replaced.
	 */
	ServiceConnection serviceConnection = new VoipServiceConnection (this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// getParent() must be a TabDialPad; a missing parent or a different type throws here or on
		// the next line.
		setContentView(LayoutInflater.from(getParent()).inflate(R.layout.dial, null));	
		((TabDialPad)getParent()).dialPad = this;
		// The helper and its preferences are built on the parent's context.
		settings = new DraredexHelper(getParent());
		settings.logDebug("dial pad on create");	

		registerStatusReceiver();			
		bindVoipService();				

		dialField = (EditText) findViewById(R.id.dialNumField);
		userData = settings.prefs.getString("userdata", "");	
		registrationText = (TextView) findViewById(R.id.txtReg);
		this.balanceText = (TextView) findViewById(R.id.txtBalance);
		settings.logDebug("on create dialpad");
		showCompany();
		ImageButton b = (ImageButton)findViewById(R.id.px1);
		b.setOnClickListener(new DialBackspaceClickListener(this));
		b.setOnLongClickListener(new DialClearLongClickListener(this));	 

		// SDK 14 and above keep the field selectable, with a hidden cursor, and route touches to
		// dialTouchListener; older versions get a TYPE_NULL input type and a click listener
		// instead.
		if(Build.VERSION.SDK_INT > 13)
		{
			dialField.setTextIsSelectable(true);
			dialField.setOnTouchListener(dialTouchListener); 
			dialField.setCursorVisible(false);
		}
		else
		{
			dialField.setInputType(InputType.TYPE_NULL);
			dialField.setOnClickListener(new DialFieldClickListener(this));
		}	  
		// "doDial" is a one-shot value: it is read, stripped, shown, then emptied and committed,
		// so a later start does not show it again.
		String prevDial = settings.prefs.getString("doDial","");
		settings.logDebug("prevDial :" + prevDial);
		dialField.setText(settings.stripPrefix2(prevDial));
		settings.prefsEditor.putString("doDial", "");		
		settings.prefsEditor.commit();

		alphaLayout = (LinearLayout) findViewById(R.id.linDialPadAlpha);
		numberLayout = ( LinearLayout)findViewById(R.id.linDialPadNumber);	
		// The dial pad always opens on the numeric layout.
		alphaLayout.setVisibility(View.GONE);
		numberLayout.setVisibility(View.VISIBLE);

		ImageView dialPadChange = ( ImageView)findViewById(R.id.imgDialPadChange);
		dialPadChange.setImageResource(R.drawable.dialpad_alpha);
		dialPadChange.setOnClickListener(new DialPadChangeClickListener(this, dialPadChange));

		caseButton =  (ImageButton) findViewById(R.id.pUpperLower);
		caseButton.setOnClickListener(new CaseToggleClickListener(this));

	}

	/**
	 * Walks the layout recursively into nested LinearLayouts. caseMode 0 lowercases button text, 1
	 * and 2 uppercase it, and any other value leaves it unchanged: with mode 1, "a" becomes "A".
	 */
	public void updateCase(LinearLayout layout)
	{
		Button button = null;		
		View child = null;
		for(int i=0;i<layout.getChildCount();i++)
		{
			child = layout.getChildAt(i);				
			if(child instanceof Button)
			{				
				button = (Button)child;
				if(caseMode == 0)									
					button.setText(button.getText().toString().toLowerCase());
				else if( caseMode == 1)
					button.setText(button.getText().toString().toUpperCase());
				else if( caseMode == 2)
					button.setText(button.getText().toString().toUpperCase());
			}
			else if( child instanceof LinearLayout)
				updateCase(((LinearLayout)child));
		}			
	}

	/**
	 * Sends the exit broadcast and does not call super, so the activity does not finish itself
	 * here.
	 */
	@Override
	public void onBackPressed() {		
		settings.sendExitBroadcast();					
	}


	// service connection 
	private void bindVoipService() {
		// Skips binding while a service reference is held; the application context is used, and
		// onDestroy unbinds through that same context.
		if (this.voipService == null)
		{
			settings.logDebug("binding service");
			Intent intent = new Intent(this, DraredexVoip.class);			
			getApplicationContext().bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
			settings.logDebug("bind service called");
		}
	}

	// on restart override
	@Override
	protected void onRestart() {

		super.onRestart();	
		// Same one-shot consumption of "doDial" as in onCreate.
		if(dialField != null)
		{
			String prevDial = settings.prefs.getString("doDial","");
			dialField.setText(settings.stripPrefix2(prevDial));
			settings.logDebug("prevDial :" + prevDial);
			settings.prefsEditor.putString("doDial", "");		
			settings.prefsEditor.commit();
		}
		// update registration status 
		if(voipService != null)
		{
			settings.logDebug("dial act service not null");
			if(this.voipService.isConnected)
			{				
				registrationText.setText(voipService.brandcode.equalsIgnoreCase("") ? "" : voipService.regStat);          
				settings.logDebug("broadcast received ");
				registrationText.setBackgroundDrawable(null);
			}
			else{
				registrationText.setText(getString(R.string.no_network)); 
				registrationText.setBackgroundColor(Color.parseColor(getString(R.color.red)));	
			}
		}

		updateBalance();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbind and unregister share one try, so a failure in either is only printed.
		try{
			getApplicationContext().unbindService(serviceConnection);
			unregisterStatusReceiver();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		settings.logDebugWithTag("menu dialpad", "critical");
		return true;
	}	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		settings.logDebugWithTag("prepare dialpad", "critical");
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * pstar leads to the IVR path (type 2) and pstar1 to the dial path (type 1); any other view id
	 * does nothing.
	 */
	public void onCallClicked(View v) {
		int id = v.getId();
		if(id == R.id.pstar)				
			makeCall(2);			
		else if(id == R.id.pstar1)			
			makeCall(1);			
	}

	/**
	 * caseMode 1 acts as a single-character shift: after one letter, linAlpha1 returns to
	 * lowercase and the icon resets. Mode 2 stays uppercase.
	 */
	public void onAlphaBtnClicked(View v) {
		Button btnTxt = (Button) v;
		String alphaChar= btnTxt.getText().toString();
		appendDigit(alphaChar);	  

		if(caseMode == 1)
		{
			caseMode = 0;
			updateCase( (LinearLayout) findViewById(R.id.linAlpha1));
			caseButton.setImageResource(R.drawable.up_grey);
		}   
	}

	/**
	 * Type 1 dials the trimmed field text and saves it as "lastDial"; an empty field is refilled
	 * with the stripped "lastDial" instead. Every other type goes to handleIvr.
	 */
	private void makeCall(int type) {     	 
		settings.logDebug("make call clicked");

		if(type == 1)
		{
			EditText field = (EditText) findViewById(R.id.dialNumField);
			String no = field.getText().toString().trim();			
			if(no.length() > 0)
			{ 
				settings.prefsEditor.putString("lastDial", no);
				settings.prefsEditor.commit();
				if(this.voipService != null)
					this.voipService.showLog();
				settings.redialNumber(no);	 
			}
			else
			{
				dialField.setText(settings.stripPrefix2(settings.prefs.getString("lastDial", "")));
			}
		}
		else
		{
			this.handleIvr();
		}

	} 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result ;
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

	/**
	 * "BIVR" equal to "info", in any case, requests the balance when the service is bound. Any
	 * other value is dialed only if it parses as a long: "12345" is dialed, while "" or "12a" is
	 * only logged.
	 */
	private void handleIvr()
	{
		String ivr = settings.prefs.getString("BIVR", "");
		settings.logDebug("ivr :" +ivr );
		if(ivr.equalsIgnoreCase("info"))
		{
			if(this.voipService != null)
			{
				this.voipService.getBalance();
			}
		}
		else
		{
			try {
				// only dial when the IVR value is numeric
				Long.parseLong(ivr);
				settings.dialNumber(ivr);
			} catch (NumberFormatException e) {				
				e.printStackTrace();
			}

		}
	}
	/**
	 * An id not in this list leaves digit as "", which is still passed to appendDigit.
	 */
	public void onBtnClicked(View v) {

		String digit = "";

		int id = v.getId();
		if(id == R.id.p0)		
			digit = "0";
		else if(id == R.id.p1)
			digit = "1";
		else if(id == R.id.p2)
			digit = "2";
		else if(id == R.id.p3)
			digit = "3";
		else if(id == R.id.p4)
			digit = "4";
		else if(id == R.id.p5)
			digit = "5";
		else if(id == R.id.p6)
			digit = "6";
		else if(id == R.id.p7)
			digit = "7";
		else if(id == R.id.p8)
			digit = "8";
		else if(id == R.id.p9)
			digit = "9";
		else if(id == R.id.phash)
			digit = "#";
		else if(id == R.id.pstars)
			digit = "*";

		appendDigit(digit);
	}	

	/**
	 * Inserts at the selection start and moves the cursor one place right: "1234" with the cursor
	 * at 2 plus "9" gives "12934" with the cursor at 3. A field holding exactly 18 characters
	 * takes no more input.
	 */
	private void appendDigit(String digit) {
		EditText editText = (EditText) findViewById(R.id.dialNumField);

		String number = editText.getText().toString();
		if (number.length() != 18) {
			if (number.length() == 0) 
				editText.append(digit);
			else 
			{
				int pos = editText.getSelectionStart();
				editText.setText(number.substring(0, pos) + digit + number.substring(pos));
				editText.setSelection(pos + 1);
			}	
			editText.setCursorVisible(false);
		}
	}
	private void unregisterStatusReceiver()
	{
		try {
			unregisterReceiver(statusReceiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * One receiver gets three filters, so registration, balance and brand broadcasts all reach
	 * DialPadStatusReceiver.
	 */
	private void registerStatusReceiver() {
		try {
			registerReceiver(statusReceiver, new IntentFilter(getString(R.string.registrationaction)));
			registerReceiver(statusReceiver, new IntentFilter(getString(R.string.balanceaction)));
			registerReceiver(statusReceiver, new IntentFilter(getString(R.string.brandbroadcast)));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	

	/**
	 * Created during construction, so it already exists when onCreate registers it.
	 */
	private BroadcastReceiver statusReceiver = new DialPadStatusReceiver(this);

	/**
	 * Does nothing until the service is bound; the string from checkBalance is shown as is.
	 */
	public void updateBalance()
	{
		settings.logDebugWithTag("update balance mthod dial pad", "critical");
		if(this.voipService != null)
		{
			String no = this.voipService.checkBalance();	
			settings.logDebugWithTag("update balance mthod requested =" + no, "critical");
			if(this.balanceText != null)
			{
				this.balanceText.setText(no);
				settings.logDebugWithTag("balance updated dial pad =" + no, "critical");
			}
		}	 

	}
	/**
	 * Shows the "BURL" preference, or blank when it is unset.
	 */
	protected void showCompany() {
		String company = settings.prefs.getString("BURL", "");
		TextView txtCompany = (TextView) findViewById(R.id.txtCompany);
		txtCompany.setText(company);
	}


}
