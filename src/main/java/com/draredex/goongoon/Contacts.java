/*
 * Lists the device contacts that have a phone number, sorted by display name, and narrows them as
 * the user types in the search field. onCreate reads the contacts once into the name and id lists
 * and hands the cursor to ContactsCursorAdapter; the text watcher and filter provider drive
 * filtering, and filterContacts re-runs the query to show or hide the no-result label. Back and
 * menu keys are turned into broadcasts through the helper, built on the parent activity, rather
 * than handled here.
 */
package com.draredex.goongoon;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Contacts extends Activity {

	/**
	 * Filled in cursor order, so index i of contactNames and contactIds refer to the same contact.
	 */
	public List contactNames = new ArrayList();
	public List contactIds = new ArrayList();

	private boolean noResults = false;
	private DraredexHelper helper;
	private View decorView = null;
	private TextView noResultView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);

		// The helper is built on the parent activity, so this screen expects to be embedded in
		// one; getParent() is otherwise null.
		helper = new DraredexHelper(getParent());
		decorView = getWindow().getDecorView();
		ListView lv = (ListView) findViewById(R.id.listContact);

		// listen noResultShow textview
		noResultView = (TextView) findViewById(R.id.noResultShow);

		ArrayList contactList = new ArrayList();

		// HAS_PHONE_NUMBER is compared as the string '1', so contacts without a number never
		// appear in the list.
		Cursor cursor = getContentResolver()
				.query(ContactsContract.Contacts.CONTENT_URI,
						null,
						ContactsContract.Contacts.HAS_PHONE_NUMBER
								+ "='" + "1" + "'", null,
						"DISPLAY_NAME");

		while (cursor.moveToNext()) {
			int displayNameID = cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			int id = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			// col 1 is name, col 2 is id
			String col1 = cursor.getString(displayNameID);
			String col2 = cursor.getString(id);

			// save name and id in a list
			contactNames.add(col1);
			contactIds.add(col2);
			HashMap hm = new HashMap();
			hm.put("col1", col1);
			hm.put("col2", col2);

			contactList.add(hm);

		}

		String[] fromColumns = { ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts._ID };
		int[] toViews = { R.id.cell1, R.id.cell2 };
		ContactsCursorAdapter myCursorAdapter = new ContactsCursorAdapter(this,
				R.layout.contactslistrow, cursor, fromColumns, toViews);

		lv.setAdapter(myCursorAdapter);
		lv.setTextFilterEnabled(true);

		// search field
		EditText se = (EditText) findViewById(R.id.searchTxt);
		se.clearFocus();

		se.addTextChangedListener(new ContactSearchWatcher(this,
				myCursorAdapter));
		myCursorAdapter.setFilterQueryProvider(new ContactFilterProvider(this));

		lv.setOnItemClickListener(new ContactItemClickListener(this));

	}

	/**
	 * super is not called, so Back does not finish this activity here; the exit broadcast decides
	 * what happens.
	 */
	@Override
	public void onBackPressed() {
		helper.sendExitBroadcast();
	}

	// called when activity does not have focus
	@Override
	protected void onPause() {

		// hideKeyboard needs the decor view's window token, hence the null guard.
		if (decorView !=null)
			hideKeyboard();

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		if (decorView !=null)
			hideKeyboard();

		super.onDestroy();
	}

	// hide keyboard
	public void hideKeyboard() {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(decorView.getApplicationWindowToken(), 0);
	}

	// ===============================================functions
	// goes
	// here===================================

	// filters contacts based on keywords
	final void filterContacts(CharSequence constraint) {

		// The keyword goes in as a selection argument, not spliced into the SQL, so quotes typed
		// by the user cannot break the query.
		String keyword, kKeywordReplace = "like", kWildcard = "%";
		// search contacts based on given keywords converted into string

		keyword = constraint.toString();
		// adding wildcard at both ends of the keyword
		keyword = kWildcard + keyword + kWildcard;
		keyword.toLowerCase();

		// keyword is passed as a selection argument
		String kIsDisplayNameLike = ContactsContract.Data.DISPLAY_NAME
				.toLowerCase() + " " + kKeywordReplace + " ?";
		String kAnd = " AND ";

		String kQueryText = ContactsContract.Contacts.HAS_PHONE_NUMBER
				+ "='"
				+ "1"
				+ "'"
				+ kAnd
				+ kIsDisplayNameLike;
		// now get contacts using this query
		Cursor cursor = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, kQueryText,
				new String[] { keyword }, "DISPLAY_NAME");
		Log.d("debug4", String.valueOf(cursor.getCount()));
		// Only the row count is used: zero rows shows the no-result label, any other count hides
		// it, and the cursor is closed right after.
		if (cursor.getCount() == 0) {
			noResults = true;
			getParent().getWindow().getDecorView();
			noResultView.setVisibility(View.VISIBLE);
		} else {

			noResults = false;

			getParent().getWindow().getDecorView();
			noResultView.setVisibility(View.GONE);
		}
		cursor.close();

	}

	// ===========================//
	// =================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;

		// The menu key is consumed (returns true) and forwarded as a show-menu broadcast; every
		// other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			helper.logDebug("menu clicked");
			helper.sendShowMenuBroadcast();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}
}
