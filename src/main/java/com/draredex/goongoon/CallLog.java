/*
 * Shows the calls stored in the app's own SQLite table, grouped into one row per number for the
 * current owner id. A long press opens options to call, to delete one or all calls of a number, or
 * to ask the server to add it as a friend. The friend request goes through the bound voip service.
 * Its answer arrives as a broadcast and is matched against pendingRequests by sequence. onDestroy
 * undoes both the receiver and the binding.
 */
package com.draredex.goongoon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.draredex.service.DraredexVoip;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The call log tab: one row a number, newest first, with the options of a long press and the
 * add-friend request sent through the VoIP service.
 */
public class CallLog extends Activity {

	public DraredexHelper helper;
	public DraredexVoip voip;
	public Dialog dialog;
	/**
	 * This flag and refreshing are set together by addFriend and cleared together by
	 * resetRequestState.
	 */
	public boolean awaitingResponse = false;
	public boolean refreshing = false;
	// request sequence as a decimal string -> request parameters
	public HashMap pendingRequests = new HashMap();
	private Handler handler = new Handler();
	private CallLogServiceConnection serviceConnection = new CallLogServiceConnection(this);
	private CallLogBroadcastReceiver receiver = new CallLogBroadcastReceiver(this);
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog);
		// The helper is given the parent activity rather than this one, and its dialogs are built
		// from that context.
		helper = new DraredexHelper(getParent());
		listView = (ListView) findViewById(R.id.listCallLog);
		listView.setOnItemLongClickListener(new LogItemLongClickListener(this));
		IntentFilter filter = new IntentFilter(getString(R.string.ACTION_GSLMESSAGE));
		filter.addAction("gTalkCallLog");
		registerReceiver(receiver, filter);
		// This is bound through the application context, and onDestroy unbinds through the same
		// context.
		getApplicationContext().bindService(new Intent(this, DraredexVoip.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
		// Runs after listView is found, because reloadCallLog sets the adapter on it.
		reloadCallLog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If unregistering throws, the unbind is skipped; either error is printed and destruction
		// goes on.
		try {
			unregisterReceiver(receiver);
			getApplicationContext().unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// the owner id of the log rows, as CommonCallControl.logCall writes it
	private String logUid() {
		// With log_by_uid set to "1", rows are keyed by the did in the stored user data. Otherwise
		// they are keyed by the brand code preference, which is empty if unset.
		if (getString(R.string.log_by_uid).equalsIgnoreCase("1"))
			return helper.getJsonString(helper.getUserData(), "did");
		return helper.prefs.getString(getString(R.string.brand_code), "");
	}

	public void reloadCallLog() {
		ArrayList rows = new ArrayList();
		SQLiteDatabase mydb = null;
		try {
			mydb = openOrCreateDatabase(getString(R.string.dbRName), Context.MODE_PRIVATE, null);
			// the name and type come from the newest call of each number
			Cursor cur = mydb.rawQuery("select number, name, type, max(date) as lastdate, count(*) from calllog"
					+ " where uid = ? group by number order by lastdate desc", new String[] { logUid() });
			// Example: three calls to one number at dates 10, 20 and 30 give a single row with
			// lastdate 30 and a count of 3, which is kept as mcount.
			while (cur.moveToNext()) {
				CallLogItem item = new CallLogItem();
				item.number = cur.getString(0);
				// A null name becomes empty, so tag falls back to the number.
				item.name = cur.getString(1) == null ? "" : cur.getString(1);
				item.tag = item.name.length() == 0 ? item.number : item.name;
				item.callType = cur.getString(2);
				// The date is read as epoch milliseconds and shown as 24-hour time and
				// day/month/year.
				long date = Long.parseLong(cur.getString(3));
				item.time = DateFormat.format("kk:mm", date).toString();
				item.date = DateFormat.format("dd/MM/yyyy", date).toString();
				item.imageTag = item.number;
				item.extras.put("mcount", cur.getString(4));
				HashMap row = new HashMap();
				row.put("callitem", item);
				rows.add(row);
			}
			cur.close();
		} catch (SQLiteException e) {
			helper.logDebug("call log not read " + e.getMessage());
		}
		if (mydb != null)
			mydb.close();
		listView.setAdapter(new CallLogAdapter(this, rows, R.layout.logrow, new String[] {}, new int[] {}));
	}

	public void showCallOptions(String name, String number) {
		helper.buildDialog(R.layout.calloptions, name);
		helper.alertBuilder.setPositiveButton(getString(R.string.call_log_call),
				new CallNumberDialogListener(this, number, name));
		// The dialog is created before the buttons get their listeners, because each listener is
		// handed this dialog to dismiss.
		dialog = helper.alertBuilder.create();
		helper.dialogView.findViewById(R.id.btnRemoveEntry).setOnClickListener(new RemoveEntryClickListener(this, number, dialog));
		helper.dialogView.findViewById(R.id.btnRemoveAll).setOnClickListener(new RemoveAllClickListener(this, number, dialog));
		helper.dialogView.findViewById(R.id.btnAddFriend).setOnClickListener(new AddFriendOptionClickListener(this, name, number, dialog));
		dialog.setOnDismissListener(new DismissRefreshListener(this));
		dialog.show();
	}

	public void showAddFriend(String name, String number) {
		helper.buildDialog(R.layout.addfriend, getString(R.string.call_log_add_friend));
		EditText numberInput = (EditText) helper.dialogView.findViewById(R.id.txtFriendNumber);
		EditText nameInput = (EditText) helper.dialogView.findViewById(R.id.txtFriendName);
		numberInput.setText(number);
		// A name equal to the number is the tag fallback for an unnamed row, so the name field
		// starts empty.
		nameInput.setText(name.equals(number) ? "" : name);
		dialog = helper.alertBuilder.create();
		helper.dialogView.findViewById(R.id.btnOk).setOnClickListener(new AddFriendClickListener(this, numberInput, nameInput));
		helper.dialogView.findViewById(R.id.btnCancel).setOnClickListener(new ClearInputClickListener(this, numberInput));
		dialog.show();
	}

	private void deleteCalls(String where, String number) {
		SQLiteDatabase mydb = null;
		try {
			mydb = openOrCreateDatabase(getString(R.string.dbRName), Context.MODE_PRIVATE, null);
			// Both where clauses place the uid placeholder before the number, matching this
			// argument order.
			mydb.delete("calllog", where, new String[] { logUid(), number });
		} catch (SQLiteException e) {
			helper.logDebug("call log not changed " + e.getMessage());
		}
		if (mydb != null)
			mydb.close();
	}

	public void removeEntry(String number) {
		// Deletes only the newest call of that number, found by its _id; the row's other calls
		// stay.
		deleteCalls("_id = (select _id from calllog where uid = ? and number = ? order by date desc limit 1)", number);
	}

	public void removeAllCalls(String number) {
		deleteCalls("uid = ? and number = ?", number);
	}

	// a silent page request: DraredexVoip stores the friend from the answer
	public void addFriend(String ext, String name, String event, boolean inDb) {
		if (voip == null) {
			showMessage(getString(R.string.not_registered), true);
			return;
		}
		// If voip is null, nothing is sent and only the not-registered notice is shown.
		HashMap params = helper.buildPageParamsFull(ext, name, event, inDb, true);
		int sequence = voip.sendDataToServer(params, DraredexVoip.PBX);
		// Keyed by the sequence as a decimal string, since the receiver looks the answer up by the
		// mseq string it reads from the reply.
		pendingRequests.put("" + sequence, params);
		awaitingResponse = true;
		refreshing = true;
		// A RequestTimeoutTask for this sequence runs after PbxActivity.REQUEST_TIMEOUT
		// milliseconds.
		handler.postDelayed(new RequestTimeoutTask(this, sequence, params), PbxActivity.REQUEST_TIMEOUT);
	}

	public void showMessage(String msg, boolean longNotice) {
		Toast.makeText(this, msg, longNotice ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called by the receiver once a pending request is answered.
	 */
	public void resetRequestState() {
		awaitingResponse = false;
		refreshing = false;
	}
}
