package com.draredex.service;

import android.os.AsyncTask;

/**
 * Sends the hang-up of the current call off the main thread.
 */
public class AsyncCallEnd extends AsyncTask<Void, Void, Void> {
    final DraredexVoip voip;

    public AsyncCallEnd(DraredexVoip voip) {
        this.voip = voip;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The hang-up is a network send, which must not run on the main thread.
        voip.doSendHangUpMessage();
        return null;
    }
}
