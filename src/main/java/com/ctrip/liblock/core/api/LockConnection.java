/*
 * Contract for a lock connection: a blocking open call, the current LockDevice and GATT callback,
 * and GATT disconnect and close.
 */
package com.ctrip.liblock.core.api;

import android.bluetooth.BluetoothGattCallback;

import com.ctrip.liblock.core.api.gatt.LockDevice;

public interface LockConnection {
    CommandResult openSync();

    void setGattCallback(BluetoothGattCallback mGattCallback);

    void setDevice(LockDevice currentDevice);

    LockDevice getDevice();

    BluetoothGattCallback getGattCallback();

    void disconnect2();

    void close2();
}
