package com.ctrip.lock.open;

class PollingThread extends Thread {
    boolean stopRequested;
    final OpenLockActivity activity;

    PollingThread(OpenLockActivity openLockActivity) {
        this.activity = openLockActivity;
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Does not loop by itself: it schedules one check 500 ms later on the activity's handler.
     */
    public void run() {
        this.activity.handler.postDelayed(new PollingThread$1(this), 500);
    }
}
