package com.draredex.goongoon;

import android.content.Intent;
import android.view.View;

/**
 * Yes on the update offer: starts DownloadService with the offered url and closes the dialog.
 */
class DownloadUpdateClickListener implements View.OnClickListener {
    final HomeActivity home;
    final String url;

    DownloadUpdateClickListener(HomeActivity owner, String path)
    {
        home = owner;
        url = path;
    }

    public void onClick(View v)
    {
        Intent intent = new Intent(home, DownloadService.class);
        intent.putExtra("url", url);
        // The download runs in the service, so it goes on after the dialog closes.
        home.startService(intent);
        home.helper.dismissDialog();
    }
}
