/*
 * Opens a Bluetooth lock by pairing a key request to the server with a GATT command exchange. The
 * constructor wires a LockNetworkClient and a LockCommandChannel to this connection. The channel
 * reads the device back through getDevice, so setDevice must run before openSync. openSync checks
 * the device's seven-day key cache; when it has lapsed, fetchKeys stores fresh keys on the device,
 * and only a 200 status leads on to the OPEN command, whose reply parseResponse splits into a code
 * and payload. disconnect2 and close2 use this object's monitor to tear down the device's GATT.
 */
package com.ctrip.liblock.core.impl;

import android.bluetooth.BluetoothGattCallback;
import android.text.TextUtils;

import com.ctrip.util.HexEncoder;
import com.ctrip.liblock.core.api.CommandResult;
import com.ctrip.liblock.core.api.LockConnection;
import com.ctrip.liblock.core.api.gatt.CommandChannel;
import com.ctrip.liblock.core.api.gatt.LockDevice;
import com.ctrip.liblock.core.api.network.LockApiClient;
import com.ctrip.liblock.core.api.network.LockApiResponse;
import com.ctrip.liblock.core.impl.command.LockCommandChannel;
import com.ctrip.liblock.core.impl.network.LockNetworkClient;

import ctrip.foundation.util.LogUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LockConnectionImpl implements LockConnection {

    private CommandChannel commandChannel;
    private LockApiClient apiClient;
    private LockDevice device;

    public LockConnectionImpl() {
        apiClient = new LockNetworkClient(this);
        commandChannel = new LockCommandChannel(this);
    }

    private static void log(Object msg) {
        LogUtil.d("bs", msg + "");
    }


    @Override
    public void setDevice(LockDevice device) {
        // The first device given is kept as is.
        if (this.device == null) {
            this.device = device;
        } else if (this.device.equals(device)) {
            if (TextUtils.isEmpty(this.device.getSessionKey())) {
                this.device.setSessionKey(device.getSessionKey());
                this.device.setKeyboardKey(device.getKeyboardKey());
                this.device.setAdminKey(device.getAdminKey());
                this.device.setName(device.getName());
            }
        } else {
            // A different MAC, or a null argument, releases the old device's GATT before replacing
            // the device.
            disconnect2();
            close2();
            this.device = device;
        }
    }

    @Override
    public LockDevice getDevice() {
        return device;
    }

    /**
     * A reply "<0>abc$" gives code 0 and payload "abc". The "-2" send failure has no "<" or ">",
     * so it parses as code -2 with no payload. A code that fails to parse, as in an empty reply,
     * becomes 536870944.
     */
    public static void parseResponse(CommandResultImpl ret, String value) {
        String[] split = value.split(">");
        if (split[0].startsWith("<")) {
            split[0] = split[0].substring(1);
        }
        // Only split[1] is read, so text after a second ">" is dropped: "<0>a>b$" gives payload
        // "a".
        if (split.length > 1) {
            if (split[1].endsWith("$")) {
                split[1] = split[1].substring(0, split[1].length() - 1);
            }
            ret.setPayload(split[1]);
        }
        try {
            ret.setCode(Integer.parseInt(split[0]));
        } catch (Exception e) {
            ret.setCode(536870944);
        }
    }

    @Override
    public CommandResult openSync() {
        CommandResultImpl ret = new CommandResultImpl();
        // A non-200 fetch status is returned with its value, and no OPEN is sent.
        if (!getDevice().isCacheValid()) {
            CommandResult commandResult = fetchKeys();
            ret.setStatus(commandResult.getStatus());
            ret.setValue(commandResult.getValue());
            if (commandResult.getStatus() == 200) {
                String command = commandChannel.getOpenCommand();
                log("openSync result:" + command);
                parseResponse(ret, command);
            }
        } else {
            // A valid cache skips the server and reports status 200 directly.
            ret.setStatus(200);
            String command = commandChannel.getOpenCommand();
            log("openSync result:" + command);
            parseResponse(ret, command);
        }
        return ret;
    }

    public CommandResult fetchKeys() {
        // Window runs from one hour ago to seven days past start's day of month. At 00:30 on the
        // 10th, start is 23:30 on the 9th and end is 00:30 on the 16th; days past month end roll
        // over.
        Date start = new Date();
        Date end = new Date();
        start.setHours(start.getHours() - 1);
        end.setDate(start.getDate() + 7);
        CommandResultImpl ret = new CommandResultImpl();
        LockApiResponse rst = apiClient.requestKeys(
                HexEncoder.formatDate(start), HexEncoder.formatDate(end), getDevice().isCacheValid()?0:1);
        ret.setStatus(rst.getCode());
        ret.setValue(rst.getValue());
        // The server code is also kept as the device state.
        device.setState(rst.getCode());
        if (rst.getCode() == 200) {
            String body = rst.getBody();
            try {
                JSONObject jsonObject = new JSONObject(body);
                String btKey = jsonObject.getString("btKey");
                String kbKey = jsonObject.getString("kbKey");
                String mac = jsonObject.getString("mac");
                // Order matters here. setKeyboardKey stamps the cache under the MAC held before
                // setMac below replaces it. The stamp matches the new MAC only if the server
                // returns the same one, since colons are stripped.
                device.setBluetoothKey(btKey);
                device.setKeyboardKey(kbKey);
                device.setMac(mac);
            } catch (JSONException e) {
                // All three fields are read before any is stored, so a missing field leaves the
                // device unchanged, and the status -1 keeps openSync from sending OPEN.
                e.printStackTrace();
                ret.setStatus(-1);
            }
        } else {
            log("openSync error:");
        }


        return ret;
    }


    @Override
    public BluetoothGattCallback getGattCallback() {
        // Returns the channel itself. Its write callbacks end the waits inside sendRequest.
        return commandChannel.getCallback();
    }

    @Override
    public void setGattCallback(BluetoothGattCallback mGattCallback) {
        ((LockCommandChannel) commandChannel).setDelegate(mGattCallback);
    }

    @Override
    public void disconnect2() {
        // disconnect2 keeps the gatt object, so close2 can still release it afterwards.
        synchronized (this) {
            if (device != null && device.getGatt() != null) {
                log("disconnect:" + device.getMac());
                device.getGatt().disconnect();
            }
        }
    }


    @Override
    public void close2() {
        synchronized (this) {
            if (device != null && device.getGatt() != null) {
                log("close:" + device.getMac());
                device.getGatt().close();
                // Clearing gatt and characteristic makes a second close2 a no-op. It also means
                // the next exchange needs a new gatt.
                device.setGatt(null);
                device.setCharacteristic(null);
            }
        }
    }
}
