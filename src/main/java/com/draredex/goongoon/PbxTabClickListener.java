package com.draredex.goongoon;

import android.content.Intent;
import android.view.View;

/**
 * A click on the PBX tab selects it and tells the PBX page, even when it is already shown.
 */
class PbxTabClickListener implements View.OnClickListener {
    /**
     * The home screen whose tab host and broadcasts are used.
     */
    final HomeActivity home;

    PbxTabClickListener(HomeActivity owner)
    {
        home = owner;
    }

    public void onClick(View v)
    {
        home.tabHost.setCurrentTab(HomeActivity.PBX_TAB);
        // Sent on every click, because selecting the tab that is already current changes nothing.
        home.sendBroadcast(new Intent(home.getString(R.string.PBXTABCLICKED)));
    }
}
