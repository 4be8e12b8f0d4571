/*
 * Serializable read-only record of a lock's server data: status, MAC, battery, ids, name, room
 * type and three passwords.
 */
package com.ctrip.liblock.core.api.network;

import java.io.Serializable;

public interface ILockInfo extends Serializable {
    int getStatus();

    String getMacAddress();

    int battery();

    String getServerId();

    String getName();

    String getHotelId();

    String getRoomType();

    String getAdminPassword();

    String getKeyboardPassword();

    String getBluetoothPassword();

}
