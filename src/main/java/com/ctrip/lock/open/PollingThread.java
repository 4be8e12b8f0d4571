/*
 * Schedules one refresh of the lock screen half a second after the thread starts, unless a stop
 * has been requested by then. The posted check runs on the activity's handler and, when there are
 * locks, redraws the list, either connects or shows the Bluetooth-off views, and writes the
 * connected device's name into keyboardPasswordText. The stop flag is plain shared state, set from
 * one thread and read on the handler's.
 */
package com.ctrip.lock.open;

import com.ctrip.liblock.core.manager.LockControllerManager;

class PollingThread extends Thread {
    boolean stopRequested;
    final OpenLockActivity activity;

    PollingThread(OpenLockActivity openLockActivity) {
        this.activity = openLockActivity;
    }

    /**
     * Has an effect only if it is called before the posted check runs, since the check reads the
     * flag once.
     */
    public void requestStop() {
        this.stopRequested = true;
    }

    public void run() {
        // Only posts the check and returns, so this thread ends at once; the delay and all view
        // work happen on the handler's thread.
        this.activity.handler.postDelayed(new PollCheck(this), 500);
    }

    static class PollCheck implements Runnable {
        final PollingThread thread;

        public void run() {
            // Nothing happens once a stop was requested or while the lock list is empty; otherwise the
            // list is refreshed and it either connects or shows the Bluetooth-off state.
            if (!this.thread.stopRequested && this.thread.activity.lockInfos.size() != 0) {
                this.thread.activity.lockInfoAdapter.notifyDataSetChanged();
                if (this.thread.activity.isBluetoothReady()) {
                    this.thread.activity.startConnecting();
                } else {
                    this.thread.activity.showBluetoothOffView();
                    this.thread.activity.refreshCardLayout();
                }
                // Runs after either branch, so the device name is read from the manager's
                // connection even when Bluetooth was reported off.
                String displayName = LockControllerManager.getInstance().getConnection().getDevice().getName();
                this.thread.activity.keyboardPasswordText.setText(displayName);
            }
        }

        PollCheck(PollingThread pollingThread) {
            this.thread = pollingThread;
        }
    }
}
