/*
 * Runs the PBX page tab. onCreate finds the views, attaches the click and spinner listeners,
 * registers one receiver for seven broadcast actions and binds the VoIP service; if the stored
 * activation flag is set, it shows the page at once. Every page request goes through sendRequest,
 * which needs the bound service, shows a progress dialog and files a PbxTimeoutTask under the
 * request's sequence in pendingRequests. Until pbxReady is true, a name or verified number is held
 * in pendingName or pendingPhone, and a login goes out in its place. The extension list is drawn
 * from the local friends table, with each presence kept in the shared preferences under the
 * extension id.
 */
package com.draredex.goongoon;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.draredex.service.DraredexVoip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;


/**
 * The PBX page tab. A login activates the PBX account; then it shows the user's profile and the
 * extension list with each extension's presence, and sends the page's requests through the VoIP
 * service. PbxBroadcastReceiver matches the answers to the requests by their sequence.
 */
public class PbxActivity extends Activity {

	/**
	 * Delay in milliseconds before an unanswered request's PbxTimeoutTask runs: 30000 is 30
	 * seconds.
	 */
	static final int REQUEST_TIMEOUT = 30000;

	/**
	 * Built in onCreate on the parent activity, the same one that hosts this page's dialogs and
	 * progress.
	 */
	DraredexHelper helper;
	/**
	 * Null until the service connection stores the bound service; loadExtensions, requestPresence
	 * and sendRequest each check it before use.
	 */
	DraredexVoip voip;
	/**
	 * Main-thread handler that holds the posted timeouts; onDestroy clears it.
	 */
	Handler handler = new Handler();
	// request sequence -> its timeout
	HashMap<String, Runnable> pendingRequests = new HashMap<String, Runnable>();
	/**
	 * Set by sendRequest and reset by PbxTimeoutTask; updateName reads it so that a name entered
	 * while a request is out does not start a second login.
	 */
	boolean sending = false;
	/**
	 * The dialog last opened by openDialog; the click handlers below find their inputs and buttons
	 * through it, so they act on the newest dialog.
	 */
	Dialog dialog;
	/**
	 * The single progress dialog; sendRequest dismisses the previous one before it shows a new
	 * one.
	 */
	ProgressDialog progress;
	/**
	 * True once the account is activated; it gates updateName, sendRegisteredNumber,
	 * requestPresence, openAddExtension and the not-registered notice.
	 */
	boolean pbxReady = false;
	/**
	 * Set when loadExtensions ran before the service was bound, so the list can be loaded again
	 * once it is.
	 */
	boolean waitingForService = false;
	/**
	 * Name kept by updateName before activation; sendLogin puts it in the login and then empties
	 * it.
	 */
	String pendingName = "";
	/**
	 * Number kept by sendRegisteredNumber before activation.
	 */
	String pendingPhone = "";
	View profileLayout;
	Spinner incomingSpinner;
	ArrayList<String> spinnerValues = new ArrayList<String>();
	/**
	 * Stored do-not-disturb codes, in the same order as the spinner's labels, so a spinner
	 * position maps to a code and back.
	 */
	ArrayList<String> dndValues;
	ExtensionSpinnerAdapter spinnerAdapter;
	LinearLayout extensionList;
	View activateLayout, pageLayout, noRegisterText;
	TextView nameText, extensionText, numberText, recoveryText;
	Button incomingButton, verifyButton;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	PbxBroadcastReceiver receiver = new PbxBroadcastReceiver(this);
	/**
	 * Bound and unbound through the application context; both calls must use that same context.
	 */
	ServiceConnection serviceConnection = new PbxServiceConnection(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pbx);
		helper = new DraredexHelper(getParent());

		noRegisterText = findViewById(R.id.txtNoRegister);
		activateLayout = findViewById(R.id.linPbxActivate);
		pageLayout = findViewById(R.id.linPbxPage);
		profileLayout = findViewById(R.id.linPbxProfile);
		extensionList = (LinearLayout) findViewById(R.id.linPbxExtensions);
		nameText = (TextView) findViewById(R.id.txtPbxName);
		extensionText = (TextView) findViewById(R.id.txtPbxExtension);
		numberText = (TextView) findViewById(R.id.txtPbxNumber);
		recoveryText = (TextView) findViewById(R.id.txtPbxRecovery);
		incomingButton = (Button) findViewById(R.id.btnPbxIncoming);
		verifyButton = (Button) findViewById(R.id.btnPbxVerify);
		incomingSpinner = (Spinner) findViewById(R.id.spnPbxIncoming);

		// The activate button opens the same name dialog as the name button, because entering the
		// first name is what activates the page.
		findViewById(R.id.btnPbxActivate).setOnClickListener(new NameClickListener(this));
		findViewById(R.id.linPbxHeader).setOnClickListener(new ProfileClickListener(this));
		profileLayout.setOnClickListener(new NoOpClickListener(this));
		findViewById(R.id.btnPbxName).setOnClickListener(new NameClickListener(this));
		verifyButton.setOnClickListener(new ValidatePhoneClickListener(this));
		findViewById(R.id.btnPbxRecovery).setOnClickListener(new RecoveryCodeClickListener(this));
		incomingButton.setOnClickListener(new IncomingToggleClickListener(this));
		findViewById(R.id.btnPbxAdd).setOnClickListener(new AddExtensionClickListener(this));

		// Labels and codes come from two arrays read in the same order; the spinner listener gets
		// both lists so it can turn a chosen position into its code.
		ArrayList<String> options = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.pbx_dnd_options)));
		dndValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.pbx_dnd_values)));
		spinnerAdapter = new ExtensionSpinnerAdapter(this, options);
		incomingSpinner.setAdapter(spinnerAdapter);
		incomingSpinner.setOnItemSelectedListener(new ExtensionSpinnerListener(this, dndValues, options));

		IntentFilter filter = new IntentFilter();
		int[] actions = { R.string.ACTION_GSLMESSAGE, R.string.ACTION_SMS_VERIFIED, R.string.natbroadcast,
				R.string.PBXTABCLICKED, R.string.PBXACTIONMENU, R.string.registrationaction, R.string.updatepbxlist };
		for (int action : actions) {
			filter.addAction(getString(action));
		}
		// Registered before the bind, so the receiver is in place before any request can go out.
		registerReceiver(receiver, filter);
		// BIND_AUTO_CREATE creates the service if it is not running; voip stays null until the
		// connection reports it.
		getApplicationContext().bindService(new Intent(this, DraredexVoip.class), serviceConnection, Context.BIND_AUTO_CREATE);

		// With the stored flag set, the page shows without a new login; otherwise the activate
		// layout stays visible.
		if (DraredexHelper.prefs.getBoolean(getString(R.string.PBXACTIVATED), false)) {
			pbxReady = true;
			setupScreen();
		}
	}

	@Override
	protected void onDestroy() {
		// Both calls share one try block, so if unregisterReceiver throws, the exception is
		// printed and the unbind after it is skipped.
		try {
			unregisterReceiver(receiver);
			getApplicationContext().unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null token removes every posted timeout, so none fires after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// the page of an activated account: profile and extension list
	void setupScreen() {
		activateLayout.setVisibility(View.GONE);
		pageLayout.setVisibility(View.VISIBLE);
		// Reads pbxReady, which onCreate sets before it calls setupScreen.
		refreshNoRegisterVisibility();
		fillProfile();
		// May send the verified number, which needs pbxReady and the bound service.
		updateVerifyViews();
		loadExtensions();
		// the list on the server, once the service is bound
		sendExtensionData("");
	}

	void showError(String msg) {
		helper.showToast(msg);
	}

	void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	void fillProfile() {
		nameText.setText(helper.getVerifiedName());
		extensionText.setText(DraredexHelper.prefs.getString(getString(R.string.puser_name), ""));
		// a recovery code is valid for 3 minutes
		long codeAge = System.currentTimeMillis() - DraredexHelper.prefs.getLong("gencodetime", 0);
		// Example: a code made 100000 ms ago is shown; one 180000 ms old or older, or one with no
		// stored time (default 0), leaves the field blank.
		recoveryText.setText(codeAge < 180000 ? DraredexHelper.prefs.getString("gencode", "") : "");
		// Incoming calls count as on when nothing is stored.
		boolean incoming = DraredexHelper.prefs.getBoolean(getString(R.string.chkIncoming), true);
		incomingButton.setText(incoming ? R.string.pbx_incoming_on : R.string.pbx_incoming_off);
		// a stored value other than those listed counts as the first, "N"
		int position = dndValues.indexOf(DraredexHelper.prefs.getString("val" + getString(R.string.chkIncoming), ""));
		incomingSpinner.setSelection(position < 0 ? 0 : position);
	}

	// shows the phone number's state; a number verified by SMS but not yet on the server is sent
	void updateVerifyViews() {
		boolean local = DraredexHelper.prefs.getBoolean("Vlocal", false);
		boolean server = DraredexHelper.prefs.getBoolean("serverVerified", false);
		String number = DraredexHelper.prefs.getString("Verified_Num", "");
		// Verified only by SMS: the number is shown, the verify button stays and the number is
		// sent. Verified on the server: the number is shown and the button is hidden. Neither: the
		// not-verified text is shown.
		numberText.setText(local || server ? number : getString(R.string.pbx_not_verified));
		verifyButton.setVisibility(server ? View.GONE : View.VISIBLE);
		if (local && !server) {
			sendRegisteredNumber(number);
		}
	}

	void toggleProfile() {
		if (profileLayout.getVisibility() == View.VISIBLE) {
			profileLayout.setVisibility(View.GONE);
		} else {
			showProfile();
		}
	}

	void showProfile() {
		// Refilled on each opening, so the recovery code's three-minute window is checked at that
		// moment.
		fillProfile();
		profileLayout.setVisibility(View.VISIBLE);
	}

	void refreshNoRegisterVisibility() {
		boolean registered = DraredexHelper.prefs.getBoolean("pregStatus", false);
		// The notice shows only for an activated page whose stored pregStatus is false.
		noRegisterText.setVisibility(pbxReady && !registered ? View.VISIBLE : View.GONE);
	}

	// the friends of this user from the database, each with the presence kept under its id
	void loadExtensions() {
		// Before the service is bound, the list is left as it is and the flag records that a load
		// is still owed.
		if (voip == null) {
			waitingForService = true;
			return;
		}
		waitingForService = false;
		// Cleared first so rows are not added twice on a reload.
		extensionList.removeAllViews();
		// The user's suffix is bound as the uid parameter; the table and column names come from
		// string resources.
		Cursor cursor = voip.openDatabase().rawQuery("select * from " + getString(R.string.dbTabFriend) + " where "
				+ getString(R.string.dbColUID) + " = ?", new String[] { helper.getUserSuffix() });
		while (cursor.moveToNext()) {
			String fid = cursor.getString(cursor.getColumnIndex(getString(R.string.dbColFID)));
			String nick = cursor.getString(cursor.getColumnIndex(getString(R.string.dbColNick)));
			// The name column is stored encrypted and is decrypted through the helper; a non-empty
			// nick is shown instead of it.
			String name = helper.decryptField(cursor.getString(cursor.getColumnIndex(getString(R.string.dbColName))));
			View row = getLayoutInflater().inflate(R.layout.pbxrow, extensionList, false);
			// onExtensionClicked reads this tag back: index 0 is the extension id, index 1 its
			// nick.
			row.setTag(new String[] { fid, nick });
			((TextView) row.findViewById(R.id.txtExtName)).setText(nick.equals("") ? name : nick);
			((TextView) row.findViewById(R.id.txtExtNumber)).setText(fid);
			// A missing entry defaults to "0", which shows as offline; any other stored value
			// shows as online.
			boolean online = !DraredexHelper.prefs.getString(fid, "0").equals("0");
			((ImageView) row.findViewById(R.id.imgPresence)).setImageResource(online ? R.drawable.gtalk_grn : R.drawable.gtalk_red);
			extensionList.addView(row);
		}
		cursor.close();
	}

	// the presence answer: count entries "id:presence" joined by ","
	void processExtensionData(String extdata, String count) {
		// A count that parses to 0 or less skips the parsing, but the list is still reloaded
		// below.
		if (helper.parseIntSafe(count) > 0) {
			// Each item must contain a colon. Example: "101:2,102:0" stores "1" under 101 and "0"
			// under 102, since any presence other than "0" is kept as "1".
			for (String item : extdata.split(",")) {
				String[] presence = item.split(":");
				DraredexHelper.prefsEditor.putString(presence[0], presence[1].equals("0") ? "0" : "1");
			}
			DraredexHelper.prefsEditor.commit();
		}
		// Redraws the rows with the new presence icons; without the service this only sets
		// waitingForService.
		loadExtensions();
	}

	void requestPresence() {
		if (voip != null && pbxReady) {
			// Sent straight to the service rather than through sendRequest, so there is no
			// progress dialog, no timeout and no pendingRequests entry.
			voip.sendDataToServer(buildParams(R.string.MPresence), DraredexVoip.PBX);
		}
	}

	void requestContacts(String index) {
		// Both extension requests go through sendRequest and differ only in the second flag passed
		// to buildGetExtensionParams: false here, true in sendExtensionData.
		sendRequest(helper.buildGetExtensionParams(index, false, false));
	}

	void sendExtensionData(String index) {
		sendRequest(helper.buildGetExtensionParams(index, true, false));
	}

	void openChangeName() {
		String name = helper.getVerifiedName();
		EditText input = openDialog(getString(R.string.MenuName), R.id.btnPbxNameSave);
		input.setText(name);
		// The fcname field tells sendApproveRequest that the user's own name is being saved.
		dialog.findViewById(R.id.btnPbxNameSave).setOnClickListener(new NickSaveClickListener(this, input, name, getString(R.string.fcname)));
	}

	// the first name given activates the page: the login carries it; a name entered while the
	// login runs is kept and sent once the PBX is ready
	void updateName(String name, boolean ignoreError) {
		// Example: before activation, the first save stores the name and, with no request out,
		// sends a login that carries it; a second save while sending is true is only stored.
		if (!pbxReady) {
			pendingName = name;
			if (!sending) {
				sendLogin();
			}
			return;
		}
		pendingName = "";
		HashMap<String, String> params = buildParams(R.string.MUpdate);
		params.put(getString(R.string.fcname), name);
		if (ignoreError) {
			params.put(getString(R.string.rIgnore), "1");
		}
		sendRequest(params);
	}

	// the login that activates the PBX page; without a PBX user yet the server creates the account
	void sendLogin() {
		HashMap<String, String> params = buildParams(R.string.MLogin);
		params.put(getString(R.string.fPushId), DraredexHelper.prefs.getString(getString(R.string.GCM_REG_ID), ""));
		params.put(getString(R.string.fcname), pendingName);
		pendingName = "";
		// With no PBX user name stored yet, the login asks the server to create the account.
		if (DraredexHelper.prefs.getString(getString(R.string.puser_name), "").equals("")) {
			params.put("create_account", "1");
		}
		sendRequest(params);
	}

	// saves the user's name, or the nick of the extension named by field
	void sendApproveRequest(String field, String value) {
		// Any other field is an extension id, and its nick is saved with an MEDIT page request.
		if (field.equals(getString(R.string.fcname))) {
			updateName(value, false);
		} else {
			sendRequest(helper.buildPageParamsFull(field, value, getString(R.string.MEDIT), true, false));
		}
	}

	public void onExtensionClicked(View row) {
		String[] extension = (String[]) row.getTag();
		EditText input = openDialog(extension[0], R.id.btnPbxNameSave);
		input.setText(extension[1]);
		dialog.findViewById(R.id.btnPbxNameSave).setOnClickListener(new NickSaveClickListener(this, input, extension[1], extension[0]));
		// The delete button is shown only in this dialog; its tag carries the extension id for
		// onDeleteExtensionClicked.
		View delete = dialog.findViewById(R.id.btnPbxDelete);
		delete.setVisibility(View.VISIBLE);
		delete.setTag(extension[0]);
	}

	public void onDeleteExtensionClicked(View v) {
		// The dialog closes before the request is sent; the id comes from the delete button's tag.
		dialog.dismiss();
		sendRequest(helper.buildPageParamsSimple((String) v.getTag(), "", getString(R.string.MDEL), false));
	}

	void openAddExtension() {
		if (pbxReady) {
			showAddExtensionDialog();
		}
	}

	void showAddExtensionDialog() {
		openDialog(getString(R.string.menu_Addextension), R.id.btnPbxAddSave).setHint(R.string.pbx_extension_hint);
		dialog.findViewById(R.id.edtPbxNick).setVisibility(View.VISIBLE);
	}

	public void onAddExtensionClicked(View v) {
		EditText input = (EditText) dialog.findViewById(R.id.edtPbxInput);
		helper.hideKeyboard(input);
		// Only digits are kept, so spaces or dashes typed in are dropped.
		String extension = helper.keepDigits(input.getText().toString());
		String nick = helper.sanitizeText(((EditText) dialog.findViewById(R.id.edtPbxNick)).getText().toString(), true);
		// a 5-digit extension takes the user's prefix
		if (extension.length() == 5) {
			extension = helper.getUserPrefix() + extension;
		}
		// The self check runs first, so the user's own five-digit suffix gives the self notice
		// rather than a length error; any other result that is not 9 digits, such as 4 or 10
		// digits, is refused.
		if (extension.equals(helper.getUserPrefix() + helper.getUserSuffix())) {
			showError(getString(R.string.SelfExtensionNotice));
		} else if (extension.length() != 9) {
			showError(getString(R.string.MinExtensionNotice));
		} else {
			// The dialog closes only for an accepted entry, so a refused entry can be corrected.
			dialog.dismiss();
			sendRequest(helper.buildPageParamsFull(extension, nick, getString(R.string.MADD), true, false));
		}
	}

	void openValidatePhone() {
		EditText input = openDialog(getString(R.string.menu_validatephone), R.id.btnPbxPhoneSave);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setHint(R.string.pbx_phone_hint);
		// Prefilled with the last number a code was sent to.
		input.setText(DraredexHelper.prefs.getString("localno", ""));
	}

	// sends the code by SMS to the number; IncomingSms marks the number verified when it arrives
	public void onValidatePhoneClicked(View v) {
		EditText input = (EditText) dialog.findViewById(R.id.edtPbxInput);
		helper.hideKeyboard(input);
		String number = helper.keepDigits(input.getText().toString());
		// When no digits remain, nothing is stored or sent.
		if (number.equals("")) {
			showError(getString(R.string.pbx_phone_hint));
			return;
		}
		// The number, code and send time are committed before the SMS goes out.
		int code = helper.randomId();
		DraredexHelper.prefsEditor.putString("localno", number);
		DraredexHelper.prefsEditor.putString("random", "" + code);
		DraredexHelper.prefsEditor.putLong("randomtstamp", System.currentTimeMillis());
		DraredexHelper.prefsEditor.commit();
		// The text is the verification_code string followed by the code; no sent or delivery
		// intents are passed.
		SmsManager.getDefault().sendTextMessage(number, null, getString(R.string.verification_code) + code, null, null);
		dialog.dismiss();
	}

	// a number verified before the login has finished is kept and sent once the PBX is ready
	void sendRegisteredNumber(String number) {
		if (!pbxReady) {
			pendingPhone = number;
			return;
		}
		pendingPhone = "";
		HashMap<String, String> params = buildParams(R.string.MUpdate);
		params.put(getString(R.string.fregistered_number), number);
		sendRequest(params);
	}

	void sendDndStatus(boolean incomingEnabled) {
		// Incoming enabled sends "N" as the DND value; disabled sends "Y".
		sendDndValue(incomingEnabled ? "N" : "Y");
	}

	void sendDndValue(String value) {
		HashMap<String, String> params = buildParams(R.string.MUpdate);
		params.put(getString(R.string.fDND), value);
		sendRequest(params);
	}

	void requestRecoveryCode() {
		HashMap<String, String> params = buildParams(R.string.MUpdate);
		params.put(getString(R.string.fRecoveryCode), DraredexHelper.prefs.getString("gencode", ""));
		sendRequest(params);
	}

	HashMap<String, String> buildParams(int method) {
		// Every request carries the method, user, device id and app version; the user is empty
		// before the first login.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(getString(R.string.METHOD), getString(method));
		params.put(getString(R.string.MUSER), DraredexHelper.prefs.getString(getString(R.string.puser_name), ""));
		params.put(getString(R.string.fdevice_id), helper.getDeviceId());
		params.put(getString(R.string.MVersion), getString(R.string.app_version));
		return params;
	}

	// sends with the progress shown; without an answer in time the request times out
	void sendRequest(HashMap params) {
		// Without the bound service, nothing is sent, no progress shows and no timeout is posted.
		if (voip == null) {
			return;
		}
		sending = true;
		dismissProgress();
		progress = ProgressDialog.show(getParent(), "", getString(R.string.pbx_wait));
		// The service's return value, as a string, keys the timeout in pendingRequests;
		// PbxBroadcastReceiver matches answers by this sequence.
		String sequence = "" + voip.sendDataToServer(params, DraredexVoip.PBX);
		Runnable timeout = new PbxTimeoutTask(this, sequence);
		pendingRequests.put(sequence, timeout);
		handler.postDelayed(timeout, REQUEST_TIMEOUT);
	}

	// the input dialog with the given save button; its cancel button closes it
	EditText openDialog(String title, int saveButton) {
		View view = getLayoutInflater().inflate(R.layout.pbxinput, null);
		EditText input = (EditText) view.findViewById(R.id.edtPbxInput);
		// Only the given save button is made visible.
		view.findViewById(saveButton).setVisibility(View.VISIBLE);
		view.findViewById(R.id.btnPbxCancel).setOnClickListener(new DialogDismissClickListener(this, input));
		// Replaces the dialog field; the previous dialog is not dismissed here.
		dialog = new Dialog(getParent());
		dialog.setTitle(title);
		dialog.setContentView(view);
		dialog.show();
		return input;
	}
}
