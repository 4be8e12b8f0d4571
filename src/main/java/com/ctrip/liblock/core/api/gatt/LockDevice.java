package com.ctrip.liblock.core.api.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ctrip.util.HexEncoder;
import com.ctrip.util.TimeCache;

/**
 * State for one lock: GATT handle, characteristic, MAC and keys. Identity is the MAC alone.
 */
public class LockDevice {
    private int state;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private String pendingCommand = "";
    private String mac;
    private String bluetoothPassword;
    private String adminKey;
    private String keyboardKey;
    private String bluetoothKey;


    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public String getName() {
        return name;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    private String name;
    /**
     * One day in milliseconds of wall time; isCacheValid allows seven of them since the stamp.
     */
    private long cacheTtl = 1000L * 60 * 60 * 24;

    public void setName(String name) {
        this.name = name;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    private String sessionKey;


    public String getMac() {
        return mac;
    }

    public String getBluetoothPassword() {
        return bluetoothPassword;
    }

    public String getKeyboardKey() {
        return keyboardKey;
    }

    public String getBluetoothKey() {
        return bluetoothKey;
    }

    public String getAdminKey() {
        return adminKey;
    }

    public void setAdminKey(String adminKey) {
        this.adminKey = adminKey;
    }

    public void setKeyboardKey(String keyboardKey) {
        // Stamps the cache time under the MAC current at this call plus "d". isCacheValid reads
        // the same key, so storing a keyboard key starts the cache window; a null key stamps nothing.
        if (keyboardKey != null) {
            TimeCache.putLong(getMac()+"d",System.currentTimeMillis());
        }
        this.keyboardKey = keyboardKey;
    }

    public void setMac(String mac) {
        // Colons are removed, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". A null mac throws
        // NullPointerException.
        this.mac = mac.replaceAll(":", "");
    }

    public void setBluetoothPassword(String bluetoothPassword) {
        this.bluetoothPassword = bluetoothPassword;
    }

    public void setBluetoothKey(String bluetoothKey) {
        this.bluetoothKey = bluetoothKey;
    }

    /**
     * Keys, name and session state are ignored; only the MACs are compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof LockDevice)) {
            return false;
        }
        LockDevice other = (LockDevice) obj;
        return HexEncoder.isEqual(getMac(), other.getMac());
    }

    /**
     * True only if a stamp exists (> 0) and less than seven days have elapsed since it.
     */
    public boolean isCacheValid() {
        long currentTimeMillis = System.currentTimeMillis();
        long lastCachedTime = TimeCache.getLong(getMac()+"d");
        if (lastCachedTime > 0 && (currentTimeMillis - lastCachedTime) < 7 * cacheTtl) {
            return true;
        } else {
            return false;
        }
    }
}
