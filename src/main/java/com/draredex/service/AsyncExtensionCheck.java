package com.draredex.service;

import android.os.AsyncTask;

import com.draredex.goongoon.R;

/**
 * After a PBX call connects, adds the other party to the friends with a silent page request when
 * it is not among them yet; DraredexVoip's answer handling stores it.
 */
public class AsyncExtensionCheck extends AsyncTask<Void, Void, Void> {
    final DraredexVoip voip;
    final String cli;
    final String name;
    final String number;
    final boolean isIncoming;

    public AsyncExtensionCheck(DraredexVoip voip, String cli, String name, String number, boolean isIncoming) {
        this.voip = voip;
        this.cli = cli;
        this.name = name;
        this.number = number;
        this.isIncoming = isIncoming;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // the CLI is the caller's id on an incoming call and the dialled number on an outgoing one
        if (!voip.helper.findFriend(cli).found) {
            voip.helper.logDebugWithTag("adding call party " + cli, "friends");
            // The flag true marks the request as silent; the friend lookup above also runs off the
            // main thread.
            voip.sendDataToServer(voip.helper.buildPageParamsSimple(cli, name, voip.getString(R.string.MADD), true),
                    DraredexVoip.PBX);
        }
        return null;
    }
}
