/*
 * Maps each known action, compared without regard to case, to one step on the home screen: closing
 * it, opening its menu, refreshing the PBX tab, or offering an update.
 */
package com.draredex.goongoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the broadcasts that the tabs and the service send to the home screen.
 */
class HomeBroadcastReceiver extends BroadcastReceiver {
    final HomeActivity home;

    HomeBroadcastReceiver(HomeActivity owner)
    {
        home = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // An action that matches none of these is ignored. For an update, only the Ok button gets
        // a listener here, and it downloads from the broadcast's path extra.
        if(action.equalsIgnoreCase("exitapp"))
            home.finish();
        else if(action.equalsIgnoreCase("showmenu"))
            home.openOptionsMenu();
        else if(action.equalsIgnoreCase(home.getString(R.string.pbxaddremovebroadcast)))
            home.showPbxTab();
        else if(action.equalsIgnoreCase(home.getString(R.string.updateavailable)))
            home.helper.showConfirmDialog(home.getString(R.string.update_notice), home.getString(R.string.app_name), true,
                    home.getString(R.string.BTN_Ok), home.getString(R.string.BTN_Cancel),
                    new DownloadUpdateClickListener(home, intent.getStringExtra("path")), null);
    }
}
