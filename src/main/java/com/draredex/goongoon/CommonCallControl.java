package com.draredex.goongoon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draredex.service.DraredexVoip;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Screen for a single call, either an outgoing dial or an incoming ring picked by the "Incoming"
 * extra. It swaps layouts as the call moves from ringing or dialing, to connected, to the end
 * screen, and it logs the call at most once.
 */
public class CommonCallControl extends Activity {

	private Chronometer callTimer;
	ServiceConnection voipConnection = new CallServiceConnection(this);
	DraredexVoip voip;
	EditText dialedNumberField;
	DraredexHelper helper;
	private BroadcastReceiver callReceiver = new CallBroadcastReceiver(this);
	Animation slideUpAnimation;
	private Animation slideDownAnimation;
	private boolean callConnected = false;
	private boolean callEnded = false, bivrCall = false;
	boolean containerHidden = false, incomingCall = false;
	String placeholder = "";
	public String displayName = "";
	public boolean callLogged = false, onHold = false;
	public Bitmap contactPhoto = null;
	private String dialedNumber;
	public int isNineDigitNumber = 0;
	private TelephonyManager telephonyManager;
	private CallStateListener phoneStateListener;
	private SensorManager sensorManager;
	private long callStartTime;
	private AudioManager audioManager;
	private LinearLayout bluetoothLayout;
	private ImageView bluetoothIcon;
	TextView statusText;
	boolean hungUpLocally = false;
	private TextView numberText;
	SensorEventListener proximityListener = new ProximitySensorListener(this);
	private Dialog dialog;
	private AudioManager.OnAudioFocusChangeListener audioListener = new AudioFocusListener(this);
	private View.OnTouchListener dialTouchListener = new ShowNumberTouchListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		helper = new DraredexHelper(this);
		incomingCall = getIntent().hasExtra("Incoming");
		onHold = false;

		// Incoming calls must wake the device and show over the lock screen, so these window flags
		// are only added on that path.
		if (incomingCall) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			hungUpLocally = false;
		}

		// Ids looked up later (txtStatus, txtNumber, linSpeaker, linBluetooth) must exist in
		// whichever of the two layouts is chosen here.
		setContentView(incomingCall ? R.layout.incomingslider : R.layout.calling);

		keepScreenOn();
		statusText = (TextView) findViewById(R.id.txtStatus);
		numberText = (TextView) findViewById(R.id.txtNumber);
		// Any leftover "call going on" notification from an earlier background stay is cleared
		// when the screen opens.
		helper.cancelNotification(helper.hangupCode);

		try {
			if (!incomingCall) {
				// setup speaker button
				setupSpeakerButton();

				// setup bluetooth button
				this.setupBluetooth();

				// get dial number
				dialedNumber = getIntent().getExtras().getString("dialnum");

				// A 9-digit number is looked up among friends, and a balance refresh after the
				// call is skipped for it.
				if (dialedNumber.length() == 9)
					isNineDigitNumber = 1;

				// dial name
				try {
					if (getIntent().hasExtra("dialname")) {
						displayName = getIntent().getExtras().getString(
								"dialname");
					}
				} catch (Exception e) {
					displayName = "";
				}

				if (isNineDigitNumber == 1) {
					String name = helper.getFriendName(dialedNumber, false);
					if (!name.equalsIgnoreCase(""))
						displayName = name;
				}

				// A call to the stored BIVR number is marked bivrCall, which later stops logCall
				// from writing a log entry.
				String bivrNumber = helper.prefs.getString("BIVR", "");

				// check if its bivr call
				if (dialedNumber.equalsIgnoreCase(bivrNumber)) {
					bivrCall = true;
				} else {
					// its not bivr call

					// try to find name from contacts
					String name = lookupContactName(dialedNumber);
					if (!name.equalsIgnoreCase(""))
						displayName = name;
				}

				// With no name the number shows alone; otherwise the name goes on the first line
				// and the number on the second.
				if (displayName == null || displayName.equalsIgnoreCase(""))
					numberText.setText(helper.stripUserPrefix(dialedNumber));
				else
					// set number and name if name found
					numberText.setText(displayName + "\n"
							+ helper.stripUserPrefix(dialedNumber));

			} else {
				// incoming call.

				String name = "";
				String msg = getIntent().getExtras().getString("msg");
				name = getIntent().getExtras().getString("name");

				String num = getIntent().getExtras().getString("num"), uid = getIntent()
						.getExtras().getString("uid");

				// An empty uid falls back to num, so later lookups and the logged number use the
				// plain number.
				if (uid.equalsIgnoreCase(""))
					uid = num;

				boolean isPbxCall = getIntent().getExtras()
						.getBoolean("IsPbx");

				String tmpName = "";
				if (isPbxCall) {
					tmpName = helper.getFriendName(uid, true);
					helper.logDebugWithTag("tmpName = " + tmpName, "GCM");
					if (!tmpName.equalsIgnoreCase(""))
						name = tmpName;
				}

				// lookup contact
				tmpName = lookupContactNameAndPhoto(this, uid);
				// For a PBX call with no photo found under the uid, the friend's cell number is
				// tried. Only the photo is kept from that lookup, because its returned name is
				// dropped.
				if (contactPhoto == null && isPbxCall) {
					// try to find the photo with cell number
					String cell = helper.getFriendCell(uid);
					if (!cell.equalsIgnoreCase("")) {
						lookupContactNameAndPhoto(this, cell);
					}
				}

				if (contactPhoto != null) {
					try {
						ImageView cImage = (ImageView) findViewById(R.id.img_contact);
						cImage.setImageBitmap(contactPhoto);
						cImage.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						// currently, do nothing
					}
				}

				// prefer the name found in contacts
				displayName = tmpName.equalsIgnoreCase("") ? name : tmpName;

				// set number
				dialedNumber = uid;

				// This is a provisional start time for the call log. onCallConnected resets it
				// once the call is answered.
				callStartTime = System.currentTimeMillis();

				// set text to textviews
				if (msg != null) {
					statusText.setText(displayName);
					// The number line is only set when the shown name differs from the uid. It
					// falls back to the stripped uid when num is empty.
					if (!displayName.equals(uid)) {

						// set number
						num = num.equalsIgnoreCase("") ? helper
								.stripUserPrefix(uid) : num;
						numberText.setText(num);
					}
				}

			}

			// register receiver for registration and call broadcast management
			registerCallReceivers();

			// bind DraredexVoip service if its not available
			bindVoipService();

			// get sensor manager
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

			// turn off display on screen near
			sensorManager.registerListener(proximityListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_FASTEST);

			// init phone listener
			initPhoneStateListener();
		} catch (Exception e) {
			// Any failure in setup, such as a missing extra, is only logged. The activity stays
			// open, and later steps like binding the service or registering listeners may not have
			// run.
			helper.logDebug(e.getMessage());
		}

	}

	/**
	 * Returns the contact display name for num, or "" when no contact matches.
	 */
	public String lookupContactName(String num) {
		String displayName = "";
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        Uri.encode(num));
		String[] projection = new String[] {
		        ContactsContract.PhoneLookup._ID,
		        ContactsContract.PhoneLookup.NUMBER,
		        ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = getContentResolver().query(uri, projection,
		        null, null, null);
		try {
		    if (cur.moveToFirst())
		        displayName = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		} finally {
		    if (cur != null)
		        cur.close();
		}
		
		return displayName;
	}

	final void showBluetoothOff(){
		if(bluetoothLayout!=null){
			// An alpha of 0.2 with zero duration and fill-after dims the layout at once and keeps
			// it dimmed, marking bluetooth as unavailable.
			AlphaAnimation changeAnimation = new AlphaAnimation(1f, .2f);
			changeAnimation.setDuration(0);
			changeAnimation.setFillAfter(true);
			bluetoothLayout.startAnimation(changeAnimation);
			bluetoothIcon.setImageResource(R.drawable.bluetooth_dim);
		}
	}
	
	private void setBluetoothUi(boolean on) {
		if (bluetoothLayout != null) {
			helper.logDebug("setting ui bluetooth");
			// show gradually
			AlphaAnimation changeAnimation = new AlphaAnimation(0.2f, 1f);
			changeAnimation.setDuration(0);
			changeAnimation.setFillAfter(true);
			bluetoothLayout.startAnimation(changeAnimation);

			bluetoothIcon
					.setImageResource(on ? R.drawable.bluetooth_green
							: R.drawable.bluetooth_dim);

		}
	}

	public void setupBluetooth() {
		try {
			// setup bluetooth LinearLayout
			bluetoothLayout = (LinearLayout) findViewById(R.id.linBluetooth);

			// setup bluetooth icon
			bluetoothIcon = (ImageView) findViewById(R.id.imgBluetooth);

			// set onclick listener
			bluetoothLayout.setOnClickListener(new BluetoothToggleListener(this));

			// check status of bluetooth
			if (voip != null) {
				if (voip.isBluetoothOn)
					setBluetoothUi(true);
				else {
					if(!voip.canBluetooth())
					{
						//set to not available
						showBluetoothOff();
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void keepScreenOn() {
		getWindow().getDecorView().findViewById(android.R.id.content)
				.setKeepScreenOn(true);
	}

	@Override
	protected void onUserLeaveHint() {
		helper.logDebug("user leaving hint");
	}

	@Override
	protected void onStop() {

		super.onStop();

		// While the call is still live, leaving the screen posts a notification. REORDER_TO_FRONT
		// plus SINGLE_TOP brings back this same instance rather than a new one.
		if (!callEnded) {

			// notification that reopens this activity
			Intent intent = new Intent(getApplicationContext(),
					CommonCallControl.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			if (voip != null && voip.isPbxCall) {
				// Show notification for pbxcall
				helper.showNotificationWithId(
						getString(R.string.pbx_notification),
						"Call Going On", "Call running in background",
						intent, true, helper.hangupCode);
			} else {
				// Show call notification
				helper.showNotificationWithId(
						getString(R.string.draredex_notification),
						"Call Going On", "Call running in background",
						intent, true, helper.hangupCode);
			}

		}

	}

	// called when activity does not have focus
	@Override
	protected void onPause() {

		super.onPause();

	}

	@Override
	public void onBackPressed() {
		try {
			// check if its main area of call, if yes, then show exit prompt on
			// backpress

			if (((LinearLayout) findViewById(R.id.linContainer))
					.getVisibility() == View.VISIBLE) {
				// showing main screen. show exit prompt
				if (!callEnded)
					helper.showConfirmDialog(
							getString(R.string.ExitMessageCall),
							getString(R.string.app_name),
							true,
							getString(R.string.BTN_Ok),
							getString(R.string.BTN_Cancel),
							new ExitDialogYesListener(this),
							new ExitDialogNoListener(this));

			}
		} catch (Exception e) {
			// The system back behaviour only runs when the view lookup throws, for example on the
			// end screen where linContainer is absent.
			super.onBackPressed();
		}

	}

	private void bindVoipService() {
		// The bind uses the application context, so the connection outlives layout swaps.
		// onDestroy unbinds it through the same context.
		if (voip == null) {
			helper.logDebug("binding service");
			Intent rtpServiceIntent = new Intent(CommonCallControl.this,
					DraredexVoip.class);
			getApplicationContext().bindService(rtpServiceIntent,
					voipConnection, Context.BIND_AUTO_CREATE);
			helper.logDebug("bind service called");
		}
	}

	public void endCall() {
		hangUpCall();
	}

	private void unregisterCallReceiver() {
		try {
			unregisterReceiver(callReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerCallReceivers() {
		try {
			// One receiver is registered for five actions. unregisterCallReceiver removes it from
			// all of them in a single call.
			registerReceiver(callReceiver, new IntentFilter(
					getString(R.string.registrationaction)));

			// register receiver callbroadcast listener
			registerReceiver(callReceiver, new IntentFilter(
					getString(R.string.callbroadcast)));

			// register receiver bluetooth listener
			registerReceiver(callReceiver, new IntentFilter(
					getString(R.string.bluetoothaction)));

			// register gsl message
			registerReceiver(callReceiver, new IntentFilter(
					getString(R.string.ACTION_GSLMESSAGE)));

			IntentFilter filter = new IntentFilter(
					"android.net.conn.CONNECTIVITY_CHANGE");
			// This priority only affects ordered broadcasts.
			filter.setPriority(999999);
			registerReceiver(callReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// phone listener functions/classes ================================ start

	// init phone listener
	public void initPhoneStateListener() {
		// init phone listener
		phoneStateListener = new CallStateListener(this);

		// get telephony manager
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// start listening to call state
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	// phone listener functions/classes =============================== end

	public void updateRegistrationStatus() {

		try {
			// check for network and display error message
			ConnectivityManager conMan = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			boolean netAvailable = netInfo != null && netInfo.isConnected();
			TextView txtoRegister = (TextView) findViewById(R.id.txtoRegister);

			if (netAvailable) {
				txtoRegister.setVisibility(View.GONE);
			} else {
				txtoRegister.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {

		}

	}

	/**
	 * Writes one call-log entry per call. callLogged guards against the several end paths (hangup,
	 * remote end, end screen) logging twice.
	 */
	public void logCall() {
		
		if (bivrCall)
			return;

		// log call

		// check if its not already logged

		if (callLogged)
			return;

		HashMap<String, String> hmap = new HashMap<String, String>();
		String uid = "";
		// The log owner id comes from the user data "did" when the log_by_uid resource is "1", and
		// from the brand-code preference otherwise.
		if (getString(R.string.log_by_uid).equalsIgnoreCase("1")) {
			// getting uid from user data
			String userData = helper.getUserData();
			uid = helper.getJsonString(userData, "did");

		} else {
			uid = helper.prefs.getString(getString(R.string.brand_code), "");
		}
		hmap.put("uid", uid);

		// based on if we answered, count, selections, we'll use different type
		// code
		int type = 0; // 0 = outgoing call

		// Type 0 is outgoing. An incoming call is 1 (answered) if it was connected or hung up
		// locally, and 2 (missed) only when the remote side ended it unanswered.
		if (incomingCall) {
			if (callConnected)
				type = 1; // answered call
			else {
				if (hungUpLocally)
					// hangup locally
					type = 1; // answered
				else
					// hangup remotely
					type = 2; // missed call
			}
		}

		hmap.put("type", "" + type);

		// get total duration of call
		if (!callConnected)
			hmap.put("duration", "00");
		else
			hmap.put("duration",
					"" + (System.currentTimeMillis() - callStartTime) / 1000L);

		// set call start time
		hmap.put("date", "" + callStartTime);

		hmap.put("number", dialedNumber);
		hmap.put("name", displayName);

		// now insert call log
		helper.insertCallLog(hmap);

		callLogged = true;

		if (type == 2) {
			
			// notify missed call and increment missed call count

			int misscount = helper.prefs.getInt("mCount", 0);
			
			// The notification shows the new total before it is stored. With mCount at 2, it reads
			// "You have 3 new misscall" and then 3 is saved.
			helper.showNotificationWithId(getString(R.string.apps_name), "You have " + (misscount+1) + " new misscall", "New misscall", helper.getLaunchIntent(), false, helper.registerCode);
			
			
			helper.prefsEditor.putInt("mCount", misscount + 1);
			helper.prefsEditor.commit();
			
		}

		// getBalance

		if (!incomingCall
				&& (callConnected || ((System.currentTimeMillis() - callStartTime) / 1000L > 30))) {
			// only when it is not a 9 digit number
			if (isNineDigitNumber == 0) {
				// get balance
				voip.getBalance();
			}
		}

	}

	// show end screen
	public void showEndScreen() {

		if (callTimer != null) {
			callTimer.stop();
		}

		// Swapping the layout drops the previous views. Only callTimer's base is still read below,
		// so it must have been set in onCallConnected.
		setContentView(R.layout.endcallscreen);
		keepScreenOn();

        // set pbx call logo if pbxcall
        if(voip !=null && voip.isPbxCall){
            ImageView imgBrand = (ImageView) findViewById(R.id.imgBrandLogo);

            imgBrand.setImageResource(R.drawable.pbx);
        }

		TextView durationView = (TextView) findViewById(R.id.textView1);

		// Duration is taken from the chronometer base, which is measured on the elapsedRealtime
		// clock, not the wall clock. For example, a base 125000 ms earlier gives "125".
		long duration = SystemClock.elapsedRealtime()
				- callTimer.getBase();

		durationView.setText("Duration : "
				+ helper.formatDuration("" + (duration / 1000L), true)
				+ "\n");

		logCall();

		// EndCallScreenTask runs on its own thread so the end screen can stay up without blocking
		// the UI thread.
		Thread thread = new Thread(new EndCallScreenTask(this));
		thread.start();

	}

	// hangup
	public void hangUpCall() {

		// end call
		if (voip != null) {
			// hang up the call
			voip.hangUpcall();
			callEnded = true;

			if (callTimer != null)
				callTimer.stop();

			logCall();

			finish();
		}
	}

	// ===================== All event handlers goes here =================== end

	/*
	 * =================================Helper methods
	 * here.==============================================================
	 * ---------------------- start
	 */
	// setup speaker button
	public void setupSpeakerButton() {
		// set onclick listener

		LinearLayout linSpeaker = (LinearLayout) findViewById(R.id.linSpeaker);

		linSpeaker.setOnClickListener(new SpeakerClickListener(this));

	}

	final void updateHoldIcon() {
		try {

			ImageView imgHold = (ImageView) findViewById(R.id.imgHold);

			imgHold.setImageResource(onHold ? R.drawable.hold_grn
					: R.drawable.hold);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// end setup speaker button

	// setup mute button
	public void setupMuteButton() {

		// set onclick listener
		LinearLayout linMute = (LinearLayout) findViewById(R.id.linMute);

		linMute.setOnClickListener(new MuteClickListener(this));

	}

	// end setup mute button

	// called when hangup clicked
	public void hangupPressed(View view) {

		// hang up the call
		if (voip != null)
			voip.hangUpcall();
		callEnded = true;
		hungUpLocally = true;

		// show end screen if callTimer exists
		if (callTimer != null) {
			showEndScreen();
		} else {
			logCall();
			finish();
		}

	}

	// called when answer clicked
	public void answerpressed(View view) {

		// check if voip exists
		if (voip!= null) {
			// answer the call
			voip.AnswerCall();
		}
	}

	// terminate activity
	protected void terminate() {
		callEnded = true;

		// show end screen if callTimer exists
		if (callTimer != null) {
			showEndScreen();
		} else {
			logCall();
			finish();
		}
	}

	// called when call connected. set dialog screen here
	protected void onCallConnected() {
		helper.logDebug("call connected");

		// setup dialog screen so that call may be controlled
		setContentView(R.layout.incomingtestdetails);
		keepScreenOn();

		// setup speaker
		setupSpeakerButton();
		// setup dialpad
		setupDialpad();

		// setup bluetooth
		setupBluetooth();

		// update speaker status according to current one
		ImageView imgSpeaker = (ImageView) findViewById(R.id.imgSpeaker);

		imgSpeaker
				.setImageResource(voip.setSpeakerOn ? R.drawable.speker_grn
						: R.drawable.speker);

		// The dialpad visibility chosen before the layout swap is reapplied to the new layout.
		if (containerHidden) {
			showDialpad();
		} else {
			hideDialpad();
		}

		// setup mute button
		setupMuteButton();

		// now set number to dial screen
		numberText = (TextView) findViewById(R.id.txtNumber);

		if (dialedNumber == null) {
			// thi is called, so probably, its impossible to get dialednumber
			// null
			// anyway we have provided a bad number '000000'
			dialedNumber = "000000";
		}

		// Numbers starting with "*2" are left off the display.
		if (!dialedNumber.startsWith("*2")) {
			// set number if number does not start with *2
			numberText.setText(helper.stripUserPrefix(dialedNumber));
		}

		callStartTime = System.currentTimeMillis();

		// start chronometer
		callTimer = (Chronometer) findViewById(R.id.chronometer);
		// The chronometer base is set to now, which showEndScreen later subtracts to get the call
		// duration.
		callTimer.setBase(SystemClock.elapsedRealtime());
		callTimer.start();

		// set callConnected true
		callConnected = true;
	}

	/*************** Dialpad ************* start */
	@SuppressLint("NewApi")
	private void setupDialpad() {

		dialedNumberField = (EditText) findViewById(R.id.txtShowNumber);

		LinearLayout linDial = (LinearLayout) findViewById(R.id.linDial);
		final LinearLayout linDetails = (LinearLayout) findViewById(R.id.linDetails);
		final LinearLayout linDialPad = (LinearLayout) findViewById(R.id.linDialPad);
		final Button btnHide = (Button) findViewById(R.id.btn_hide);

		// load animations
		slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slideup);
		slideDownAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slidedown);
		
		slideUpAnimation.setFillAfter(false);

		ImageView dialIcon = (ImageView) findViewById(R.id.imgDial);

		// get input field in dialpad
		if (Build.VERSION.SDK_INT > 13) {
			dialedNumberField.setTextIsSelectable(true);
			dialedNumberField.setOnTouchListener(dialTouchListener);

			dialedNumberField.setCursorVisible(false);

		} else {
			// android 3.x and below is not allowing to copy paste
			dialedNumberField.setInputType(InputType.TYPE_NULL);
			dialedNumberField
					.setOnClickListener(new ShowNumberClickListener(this));
		}

		// setup click listener on backspace
		ImageButton px1 = (ImageButton) findViewById(R.id.px1);
		px1.setOnClickListener(new BackspaceClickListener(this));

		// long click on backspace clears the number
		px1.setOnLongClickListener(new ClearNumberLongClickListener(this));
		
		linDial.setOnClickListener(new ToggleCallViewListener(this, px1, linDetails, btnHide, linDialPad));

		btnHide.setOnClickListener(new ToggleDialpadListener(this, linDetails, btnHide, linDialPad, dialIcon, px1));

	}

	// send dtmf tone based on clicked button
	public void onBtnClicked(View v) {
		int digit = 0;
		

		// Keys only act while the dialpad covers the container. Otherwise no digit is appended and
		// no tone is sent.
		if (!containerHidden) {

			String n = "";

			if (v.getId() == R.id.p0) {
				digit = 0;
				n = "0";
			} else if (v.getId() == R.id.p1) {
				digit = 1;
				n = "1";
			} else if (v.getId() == R.id.p2) {
				digit = 2;
				n = "2";
			} else if (v.getId() == R.id.p3) {
				digit = 3;
				n = "3";
			} else if (v.getId() == R.id.p4) {
				digit = 4;
				n = "4";
			} else if (v.getId() == R.id.p5) {
				digit = 5;
				n = "5";
			} else if (v.getId() == R.id.p6) {
				digit = 6;
				n = "6";
			} else if (v.getId() == R.id.p7) {
				digit = 7;
				n = "7";
			} else if (v.getId() == R.id.p8) {
				digit = 8;
				n = "8";
			} else if (v.getId() == R.id.p9) {
				digit = 9;
				n = "9";
			} else if (v.getId() == R.id.phash) {
				// In the tone codes, * is 10 and # is 11. An unmatched view keeps digit 0 and
				// still sends tone 0, though it appends nothing.
				digit = 11;
				n = "#";
			} else if (v.getId() == R.id.pstars) {
				digit = 10;
				n = "*";
			}
			
			
			//append digit
			if (dialedNumberField != null && !n.equalsIgnoreCase(""))
				appendDigit(n);
			
			sendDtmfTone(digit);
		}

	}

	
	private void sendDtmfTone(int digit){						
		if(voip!=null){
			voip.sendDTMFToServer(digit, voip.isPbxCall ? DraredexVoip.PBX : DraredexVoip.STANDARD);
		}
	}
	// Append digit to editext
	private void appendDigit(String n) {
		// append number to edittext with current curser position
		EditText eText = (EditText) findViewById(R.id.txtShowNumber);
		// get edittext content
		String existing = eText.getText().toString();

		if (existing.length() == 0) {
			// no text provided
			eText.append(n);

		} else {
			// running in cursor mode
			int position = eText.getSelectionStart();

			// The digit is inserted at the selection start. For example, "123" with the cursor at
			// 1 and digit 9 becomes "1923", and the cursor moves to 2.
			String before = existing.substring(0, position);
			String after = existing.substring(position);

			// insert digit at cursor position

			existing = before + n + after;

			// set new text to editText
			eText.setText(existing);

			eText.setSelection(position + 1);
		}

		// hide cursor
		eText.setCursorVisible(false);
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		helper.cancelNotification(helper.hangupCode);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		helper.cancelNotification(helper.hangupCode);

		try {
			// destroy sensorManager
			if (sensorManager != null)
				sensorManager.unregisterListener(proximityListener);

			// unbind service when finished
			getApplicationContext().unbindService(voipConnection);

			try {
				// stop listener on phone state
				telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
			} catch (Exception e) {
			}
		

			// unregister broadcast listeners
			unregisterCallReceiver();

			// call registration broadcast
			sendRegistrationBroadcast();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	// sends broadcast of registration or, not
	private void sendRegistrationBroadcast() {

		Intent intent = new Intent(getString(R.string.regbroadcast));

		this.sendBroadcast(intent);
	}

	// ==================== All helper methods here. ================== end

	// toggle speaker
	public void toggleSpeaker() {
		if (voip != null) {
			helper.logDebug("speaker");
			// The flag is inverted once and then applied to the audio manager. Applying it a
			// second time below has no further effect.
			voip.setSpeakerOn = !voip.setSpeakerOn;
			voip.audioManager.setSpeakerphoneOn(voip.setSpeakerOn);

			ImageView imgSpeaker = (ImageView) findViewById(R.id.imgSpeaker);
			voip.audioManager.setSpeakerphoneOn(voip.setSpeakerOn);
			imgSpeaker
					.setImageResource(voip.setSpeakerOn ? R.drawable.speker_grn
							: R.drawable.speker);

		}
	}

	// toggle mute
	public void toggleMute() {
		if (voip != null) {

			// The new mute state is the inverse of the current mic state, and the icon follows
			// that new state.
			boolean flag = !voip.getMicMute();

			// set mute
			voip.setSpeakerMute(flag);
			helper.logDebug("mute");

			ImageView imgMute = (ImageView) findViewById(R.id.imgMute);

			imgMute.setImageResource(flag ? R.drawable.mute_grn
					: R.drawable.mute);

		}
	}

	protected void placeCall() {

		// make call
		voip.makeCall(dialedNumber);

		callStartTime = System.currentTimeMillis();

	}

	// -------------------- start of ui changing ------------

	public void showDialpad() {
		LinearLayout linContainer = (LinearLayout) findViewById(R.id.linContainer);

		// containerHidden means the dialpad is showing. onBtnClicked and onCallConnected rely on
		// this flag.
		linContainer.setVisibility(View.GONE);

		containerHidden = true; // this flag was used to check if container is
								// hidden or not.

		if (dialog != null)
			dialog.dismiss();

	}

	public void hideDialpad() {
		LinearLayout linContainer = (LinearLayout) findViewById(R.id.linContainer);

		linContainer.setVisibility(View.VISIBLE);

		containerHidden = false;

	}

	// lookup contact name and photo
	@SuppressLint("NewApi")
	public String lookupContactNameAndPhoto(Context context, String phoneNumber) {
		String displayName = "";

		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		String[] projection = new String[] { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = context.getContentResolver().query(uri, projection, null,
				null, null);
		try {
			if (cur.moveToFirst()) {
				displayName = cur.getString(cur
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

				// now get photo
				long contactId = cur.getLong(cur
						.getColumnIndex(ContactsContract.PhoneLookup._ID));
				try {
					Uri contactUri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, contactId);

					// Before API 14 the photo stream is opened but not decoded, so contactPhoto
					// stays unchanged there.
					if (android.os.Build.VERSION.SDK_INT >= 14) {
						InputStream inputStream = ContactsContract.Contacts
								.openContactPhotoInputStream(
										getContentResolver(), contactUri, true);
						contactPhoto = BitmapFactory.decodeStream(inputStream);
						if (inputStream != null)
							inputStream.close();
					} else {
						ContactsContract.Contacts
								.openContactPhotoInputStream(
										getContentResolver(), contactUri).close();
					}
				} catch (Exception e) {
					// currently, do nothing
				}

			}
		} finally {
			if (cur != null)
				cur.close();
		}

		return displayName;
	}

	// end lookup contact name and photo

}
