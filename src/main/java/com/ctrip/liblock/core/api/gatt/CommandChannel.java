/*
 * Supplies the reply string to an open command and the GATT callback that carries it.
 */
package com.ctrip.liblock.core.api.gatt;

import android.bluetooth.BluetoothGattCallback;

public interface CommandChannel {
    public String getOpenCommand();

    BluetoothGattCallback getCallback();
}
