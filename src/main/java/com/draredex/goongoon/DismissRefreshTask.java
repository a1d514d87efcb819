package com.draredex.goongoon;

/**
 * A Runnable posted by DismissRefreshListener that reloads the call log of that listener's screen.
 */
class DismissRefreshTask implements Runnable {
    final DismissRefreshListener listener;


    DismissRefreshTask(DismissRefreshListener owner)
    {
        listener = owner;
    }

    public void run() {
        listener.callLog.reloadCallLog();

    }
}
