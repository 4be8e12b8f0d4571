/*
 * Implements ILockInfo with a fixed constant for every field, and has no setters or state. Unlike
 * LockInfo, it returns a hotel id, and each call returns the same values.
 */
package com.ctrip.lock.open;

import com.ctrip.liblock.core.api.network.ILockInfo;

public class LocalLockInfo implements ILockInfo {
    @Override
    public String getName() {
        return "305";
    }

    @Override
    public String getMacAddress() {
        return "C4:BE:84:19:37:D8";
    }

    @Override
    public String getServerId() {
        return "1231231313123";
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public String getHotelId() {
        return "123123";
    }

    @Override
    public String getRoomType() {
        return "豪华大床房";
    }

    @Override
    public int battery() {
        // Reports the same battery level on every call, whatever the device's state.
        return 15;
    }

    @Override
    public String getKeyboardPassword() {
        return "123456";
    }

    @Override
    public String getAdminPassword() {
        return "12321312";
    }

    @Override
    public String getBluetoothPassword() {
        return "123";
    }
}
