package com.draredex.goongoon;

/**
 * Keeps the end screen up for a short while, then closes the call screen on the UI thread.
 */
class EndCallScreenTask implements Runnable {
    final CommonCallControl control;

    EndCallScreenTask(CommonCallControl owner)
    {
        control = owner;
    }

    public void run()
    {
        try {
            // This sleep means the task must run off the UI thread. An interrupt only cuts the
            // wait short.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        // finish must run on the UI thread.
        control.runOnUiThread(new Runnable() {
            public void run() {
                control.finish();
            }
        });
    }
}
