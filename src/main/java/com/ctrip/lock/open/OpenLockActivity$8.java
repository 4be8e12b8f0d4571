package com.ctrip.lock.open;

class OpenLockActivity$8 implements Runnable {
    final OpenLockActivity activity;

    /**
     * Posted as a task, so the failed-open state is shown on whatever thread runs it.
     */
    public void run() {
        this.activity.showOpenFailed();
    }

    OpenLockActivity$8(OpenLockActivity openLockActivity) {
        this.activity = openLockActivity;
    }
}
