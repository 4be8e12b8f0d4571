/*
 * Builds the OPEN command from the current device's Bluetooth key and sends it through the
 * inherited packet exchange. The same object serves as the GATT callback it hands out. The key is
 * read from the connection given to the constructor.
 */
package com.ctrip.liblock.core.impl.command;

import android.bluetooth.BluetoothGattCallback;

import com.ctrip.liblock.core.api.LockConnection;
import com.ctrip.liblock.core.api.gatt.CommandChannel;

import java.io.UnsupportedEncodingException;

public class LockCommandChannel extends GattCallbackDispatcher implements CommandChannel {

    private LockConnection connection;

    public LockCommandChannel(LockConnection connection) {
        this.connection = connection;
    }

    /**
     * 打开锁 <OPEN>+蓝牙密钥
     */
    @Override
    public String getOpenCommand() {
        String bluetoothKey = connection.getDevice().getBluetoothKey();
        return sendCommand("<OPEN>", bluetoothKey, new StringBuilder());
    }


    /**
     * Clears commandCache first, so a reused builder holds only this command. A null key appends
     * "null". The result is "" if ISO-8859-1 is unsupported, otherwise the raw reply or "-2".
     */
    public String sendCommand(String cmdHead, String params, StringBuilder commandCache) {
        String value = "";
        commandCache.setLength(0);
        commandCache.append(cmdHead).append(params);
        String cmd = commandCache.toString();
        log("cmd:>>>" + cmdHead);
        try {
            value = sendRequest(cmd);
            log("cmd:<<<" + value);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public BluetoothGattCallback getCallback() {
        return this;
    }
}
