/*
 * Mutable holder for one lock's server-side details, filled through setters and read through the
 * ILockInfo getters. It holds no logic and makes no checks, so each getter returns exactly what
 * was last set, or null or 0 when nothing was set.
 */
package com.ctrip.liblock.core.impl.network;

import com.ctrip.liblock.core.api.network.ILockInfo;

public class LockInfo implements ILockInfo {

    private String name;
    private String macAddress;
    private String serverId;
    private int status;
    private int battery;

    private String roomType;
    private String adminPassword;
    private String keyboardPassword;

    private String bluetoothPassword;

    @Override
    public String getBluetoothPassword() {
        return bluetoothPassword;
    }

    public void setBluetoothPassword(String bluetoothPassword) {
        this.bluetoothPassword = bluetoothPassword;
    }
    /**
     * Returns the same field as battery(). Both read what setBattery stored.
     */
    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public void setKeyboardPassword(String keyboardPassword) {
        this.keyboardPassword = keyboardPassword;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Always returns null, because no hotel id is ever stored in this class.
     */
    @Override
    public String getHotelId() {
        return null;
    }

    @Override
    public int battery() {
        return battery;
    }

    @Override
    public String getRoomType() {
        return roomType;
    }

    @Override
    public String getKeyboardPassword() {
        return keyboardPassword;
    }

    @Override
    public String getAdminPassword() {
        return adminPassword;
    }
}
