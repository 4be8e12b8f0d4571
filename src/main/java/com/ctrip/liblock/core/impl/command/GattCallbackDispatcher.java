/*
 * Sends a text request over one GATT characteristic and gathers the reply, while passing GATT
 * events on to an optional delegate. A request is cut into 16-character packets framed by a
 * leading "R" and a trailing "$". Each packet is written, then waited on until
 * onCharacteristicWrite sets responded and notifies the shared monitor. Values seen in write
 * callbacks from the last packet on go into responseParts, and "C" polls continue until one ends
 * in "$". sendLock serializes requests, and the gatt and characteristic come from the current
 * device of LockControllerManager's connection.
 */
package com.ctrip.liblock.core.impl.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ctrip.liblock.core.api.gatt.LockDevice;
import com.ctrip.liblock.core.manager.LockControllerManager;

import ctrip.foundation.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class GattCallbackDispatcher extends BluetoothGattCallback {
    /**
     * Monitor that transmitPackets waits on and onCharacteristicWrite notifies.
     */
    private Object lock = new Object();
    private ReentrantLock sendLock = new ReentrantLock();
    /**
     * failedCount and retryCount are reset per request. successCount is never reset, so its logged
     * value adds up across requests.
     */
    int failedCount = 0;
    int successCount = 0;
    int retryCount = 0;
    /**
     * True from just before the last packet is written until a write callback sees a value ending
     * in "$". While true, each callback value is collected.
     */
    boolean awaitingMore = false;
    List<String> responseParts = new ArrayList<String>();
    /**
     * Cleared before each write and set by the write callback. After a wait, false means 3000 ms
     * passed with no callback.
     */
    boolean responded;
    private BluetoothGattCallback delegate = null;

    protected static void log(String msg) {
        LogUtil.d("bs", "bluelock:" + msg);
    }

    protected String sendRequest(String request) throws UnsupportedEncodingException { //加锁
        // Held for the whole exchange, so two requests never interleave packets or share
        // responseParts.
        sendLock.lock();
        try {
            return transmitPackets(request);
        } finally {
            sendLock.unlock();
        }
    }

    private String transmitPackets(String request) throws UnsupportedEncodingException {
        String[] subPackages = null;
        BluetoothGattCharacteristic characteristic;
        BluetoothGatt gatt;
        // The device comes from the manager, not the caller. A device with no characteristic
        // throws a NullPointerException at the first setValue.
        LockDevice currentDevice = LockControllerManager.getInstance().getConnection().getDevice();
        characteristic = currentDevice.getCharacteristic();
        gatt = currentDevice.getGatt();
        // The dispatcher is reused for every request, so the state left by the previous request is
        // reset here.
        failedCount = 0;
        retryCount = 0;
        awaitingMore = false;
        responseParts.clear();
        subPackages = splitPackets(request);
        for (int i = 0; i < subPackages.length; i++) {
            String subPackage = subPackages[i];

            // ISO-8859-1 gives one byte per character. Characters outside it become "?" bytes.
            byte[] bytes = subPackage.getBytes("ISO-8859-1"); //设备使用ISO-8859-1编码
            characteristic.setValue(bytes);
            responded = false;
            log("cmd sendRequest > package(" + i + "),length:" + subPackage.length());
            // Set before writing, so the write callback for the last packet adds its value to
            // responseParts even when it comes before writeCharacteristic returns.
            if (i == subPackages.length - 1) { //最后一个包发送后开始收集响应
                awaitingMore = true;
            }
            // The boolean result is only logged. A false return still waits out the full timeout.
            boolean writeCharacteristic = gatt.writeCharacteristic(characteristic);
            log("cmd sendRequest > package(" + i + "):" + writeCharacteristic);
            synchronized (lock) {
                try {
                    log("sendRequest >  wait for result");
                    // Waits at most 3000 ms, and a timeout leaves responded false. If the callback
                    // came before the wait began, responded is already true and there is no wait.
                    if (!responded) {
                        lock.wait(3000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                boolean writeSuccess = responded;
                log("cmd sendRequest >  notified with send result:" + writeSuccess);
                if (!writeSuccess) { // is write successfully,if not reAdd this subpackage to sendQueue
                    i--;
                    failedCount++;
                    retryCount++;
                    // retryCount reaches 1 on the first miss, so one unanswered packet ends the
                    // request with "-2" and the i-- is never acted on.
                    if (retryCount >= 1) { //每个包失败1次即放弃发送
                        log("cmd sendRequest return error:tried 1 times");

                        return "-2";
                    }
                } else {
                    successCount++;
                    retryCount = 0;
                }
            }
        }
        log("sendRequest > : failed:" + failedCount + ",successCount:" + successCount);
        // Polls with "C" until a write callback sees a value ending in "$". Each poll waits up to
        // 3000 ms; an unanswered poll, an interrupt or a reply still open after 16 polls ends the
        // request with "-2".
        int polls = 0;
        while (awaitingMore) {
            if (polls++ == 16) {
                log("cmd sendRequest return error:reply not ended");
                return "-2";
            }
            String msg = "C";
            byte[] bytes = msg.getBytes("ISO-8859-1"); //查询消息
            characteristic.setValue(bytes);
            responded = false;
            gatt.writeCharacteristic(characteristic);
            synchronized (lock) {
                try {
                    if (!responded) {
                        lock.wait(3000);
                    }
                } catch (Exception e) {
                    // Restores the interrupt flag before giving up.
                    Thread.currentThread().interrupt();
                    return "-2";
                }
                if (!responded) {
                    return "-2";
                }
            }

        }
        // Parts are joined in callback order, as trimmed strings. parseResponse later reads them
        // as "<code>payload$".
        StringBuilder sb = new StringBuilder();
        for (String part : responseParts) {
            sb.append(part);
        }
        String response = sb.toString();
        log("response <<< " + response);
        return response;
    }


    /**
     * "<OPEN>ABCD" (10 chars) gives ["R", "<OPEN>ABCD$"]. A 16-char command gives ["R", command,
     * "$"], because "$" goes into a packet of its own when the last one is full. An empty request
     * indexes -1 and throws.
     */
    private String[] splitPackets(String request) {
        String[] subPackages;
        int packageSize = 16;
        // Ceiling division: 17 chars gives (17 + 15) / 16 = 2 packets.
        int packageCount = (request.length() + packageSize - 1) / packageSize;
        subPackages = new String[packageCount]; //对数据进行分包，每包16个字符
        for (int i = 0; i < packageCount; i++) {
            int endIndex = Math.min((i + 1) * packageSize, request.length());
            subPackages[i] = request.substring(i * packageSize,
                    endIndex);
        }
        if (subPackages[subPackages.length - 1].length() < 16) {
            subPackages[subPackages.length - 1] += "$";
        } else {
            String[] _subPackages = subPackages;
            subPackages = new String[_subPackages.length + 1];
            System.arraycopy(_subPackages, 0, subPackages, 0, _subPackages.length);
            subPackages[subPackages.length - 1] = "$";
        }
        String[] _subPackages = subPackages;
        subPackages = new String[_subPackages.length + 1];
        subPackages[0] = "R";
        System.arraycopy(_subPackages,0,subPackages,1,_subPackages.length); // 在起始报文R来标识开始。
        return subPackages;
    }

    public void setDelegate(BluetoothGattCallback mGattCallback) {
        this.delegate = mGattCallback;
    }


    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        if (delegate != null) {
            delegate.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        if (delegate != null) {
            delegate.onServicesDiscovered(gatt, status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (delegate != null) {
            delegate.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    //发送成功之后，sendRequest将正常执行
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        String value = characteristic.getStringValue(0).trim();
        log("cmd onCharacteristicWrite <<<<<<<< length:" + value.length());
        if (delegate != null) {
            delegate.onCharacteristicWrite(gatt, characteristic, status);
        }

        // notify is called before the value is stored, but the woken sender cannot go on until
        // this block exits. So it always sees the updated parts and flag.
        synchronized (lock) {
            responded = true;
            log("cmd  notify get data<<<<<<<< :" + responded + ",length:" + value.length());
            lock.notify();//通知sendRequest数据 已返回
            if (awaitingMore) {
                responseParts.add(value);
            }
            // If the value read for the last packet already ends in "$", it is collected and the
            // poll loop never runs.
            if (value.endsWith("$")) {
                awaitingMore = false;
            }
        }

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        log("onCharacteristicChanged <<< gatt:" + gatt + ",characteristic:" + characteristic.getStringValue(0));
        if (delegate != null) {
            delegate.onCharacteristicChanged(gatt, characteristic);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        log("onDescriptorRead <<< gatt:" + gatt + ",characteristic:" + status);
        if (delegate != null) {
            delegate.onDescriptorRead(gatt, descriptor, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (delegate != null) {
            delegate.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
        log("onReliableWriteCompleted:" + status);
        if (delegate != null) {
            delegate.onReliableWriteCompleted(gatt, status);
        }
    }


    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        if (delegate != null) {
            delegate.onReadRemoteRssi(gatt, rssi, status);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // MTU changes are not forwarded to the delegate.
        super.onMtuChanged(gatt, mtu, status);
    }
}
