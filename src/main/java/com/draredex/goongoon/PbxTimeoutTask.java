package com.draredex.goongoon;

/**
 * Runs when a PBX page request got no answer in time; an answer removes it from the handler
 * first.
 */
class PbxTimeoutTask implements Runnable {
    /**
     * The page whose request state is reset.
     */
    final PbxActivity activity;
    final String sequence;

    PbxTimeoutTask(PbxActivity activity, String sequence) {
        this.activity = activity;
        this.sequence = sequence;
    }

    @Override
    public void run() {
        // Dropping the entry marks the request as finished for the receiver.
        activity.pendingRequests.remove(sequence);
        // Cleared so that a later name can start a new login.
        activity.sending = false;
        activity.dismissProgress();
        activity.showError(activity.getString(R.string.reqtimeout));
    }
}
