package com.draredex.goongoon;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.draredex.service.DraredexVoip;

/**
 * The launcher: tabs for the dial pad, call log, contacts and, while the PBX_PAGE preference is
 * "Y", the PBX page. It starts the voip service and takes what the tabs broadcast: exit, menu,
 * and the offer of an update.
 */
public class HomeActivity extends TabActivity {

	/**
	 * The PBX tab is the fourth one added, so this must follow the addTab order in onCreate.
	 */
	static final int PBX_TAB = 3;
	DraredexHelper helper;
	TabHost tabHost;
	View pbxTabView;
	BroadcastReceiver homeReceiver = new HomeBroadcastReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new DraredexHelper(this);
		// The service is started, not bound, so it keeps running apart from this activity.
		startService(new Intent(this, DraredexVoip.class));

		tabHost = getTabHost();
		addTab(R.string.tab_dialpad, TabDialPad.class);
		addTab(R.string.tab_calllog, CallLog.class);
		addTab(R.string.tab_contacts, Contacts.class);
		// The PBX tab is always added and only hidden when the page is off, so its index stays 3.
		pbxTabView = addTab(R.string.pbx_name, PbxActivity.class);
		pbxTabView.setOnClickListener(new PbxTabClickListener(this));
		showPbxTab();

		IntentFilter filter = new IntentFilter("exitapp");
		filter.addAction("showmenu");
		filter.addAction(getString(R.string.updateavailable));
		filter.addAction(getString(R.string.pbxaddremovebroadcast));
		registerReceiver(homeReceiver, filter);
	}

	private View addTab(int title, Class<?> content) {
		TextView indicator = new TextView(this);
		indicator.setText(title);
		indicator.setGravity(Gravity.CENTER);
		// the contacts tab starts afresh each time it is chosen, so its list shows again after a contact's numbers
		tabHost.addTab(tabHost.newTabSpec(getString(title)).setIndicator(indicator)
				.setContent(new Intent(this, content).addFlags(content == Contacts.class ? Intent.FLAG_ACTIVITY_CLEAR_TOP : 0)));
		return indicator;
	}

	boolean isPbxPageOn() {
		// A missing preference counts as on. Any value but "Y", in either case, turns the page
		// off.
		return DraredexHelper.prefs.getString("PBX_PAGE", "Y").equalsIgnoreCase("Y");
	}

	// the menu holds the PBX page's items, so it follows the page too
	void showPbxTab() {
		pbxTabView.setVisibility(isPbxPageOn() ? View.VISIBLE : View.GONE);
		// invalidateOptionsMenu exists from API 11. Older versions call onPrepareOptionsMenu each
		// time the menu opens.
		if (Build.VERSION.SDK_INT > 10)
			invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.MenuPhone);
		menu.add(R.string.MenuName);
		menu.add(R.string.menu_Addextension);
		menu.add(R.string.MenuProfile);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from showing while the PBX page is off.
		return isPbxPageOn();
	}

	// the menu acts on the PBX page, so that page is brought up before the item is sent
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		tabHost.setCurrentTab(PBX_TAB);
		Intent intent = new Intent(getString(R.string.PBXACTIONMENU));
		intent.putExtra("menu", item.getTitle().toString());
		sendBroadcast(intent);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Throws when the receiver is not registered; the error is only logged.
		try {
			unregisterReceiver(homeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
