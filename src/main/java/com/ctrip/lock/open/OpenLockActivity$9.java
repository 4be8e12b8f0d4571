package com.ctrip.lock.open;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class OpenLockActivity$9 extends BroadcastReceiver {
    final OpenLockActivity activity;

    public void onReceive(Context context, Intent intent) {
        // Only the powered-off state resets the views; a missing extra reads as -1 and is ignored.
        if (BluetoothAdapter.STATE_OFF == intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1)) {
            this.activity.resetViews();
        }
    }

    OpenLockActivity$9(OpenLockActivity openLockActivity) {
        this.activity = openLockActivity;
    }
}
