/*
 * Takes a Bluetooth LE lock from the radio check to a stored GATT characteristic. Each resume
 * reports Bluetooth as enabled or launches the system enable request, whose OK result also reports
 * it. A scan collects the devices it sees and by default connects to each one reported. A
 * connection hands the shared LockConnection this class's callback. That callback discovers
 * services once connected and stores the characteristic whose UUID is the current LockDevice's
 * bluetooth password. Subclasses steer the flow through the empty hooks and the two should*
 * switches.
 */
package com.ctrip.libbase;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.ctrip.liblock.core.api.LockConnection;
import com.ctrip.liblock.core.api.gatt.LockDevice;
import com.ctrip.liblock.core.manager.LockControllerManager;

import ctrip.foundation.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base screen for Bluetooth LE locks: enables Bluetooth, scans, connects the GATT through the
 * shared LockConnection and finds the lock's characteristic. Subclasses react through the hooks.
 */
public class BluetoothAccessActivity extends Activity {
    /**
     * Lets onActivityResult tell the enable prompt's result apart from other results.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Scan length in ms; beginScan posts scanTimeout this long after each start.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * A no-arg Handler binds to the looper of the thread that builds the activity, so scanTimeout
     * runs on that thread.
     */
    private final Handler scanHandler = new Handler();
    /**
     * Distinct devices of the current scan; beginScan clears the list, and onDeviceFound receives
     * it whole.
     */
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    protected static void log(String msg) {
        LogUtil.d("bs", msg);
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Null when no Bluetooth manager service exists.
        return manager == null ? null : manager.getAdapter();
    }

    protected boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isBluetoothReady() {
        // False when the hardware lacks LE, when there is no adapter, or when the adapter is off.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && isBluetoothEnabled();
    }

    protected void enableBluetooth() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted enable prompt counts; a cancelled prompt calls no hook.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            onBluetoothEnabled();
        }
    }

    /**
     * Reports Bluetooth as enabled when it is on, else asks the user to turn it on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so accepting the prompt can report enabled from
        // both places; onBluetoothEnabled may run more than once.
        if (isBluetoothEnabled()) {
            onBluetoothEnabled();
        } else {
            enableBluetooth();
        }
    }

    public void startConnecting() {
        // shouldAutoScan is false here, so in this class startConnecting does nothing unless a
        // subclass overrides the switch.
        if (shouldAutoScan()) {
            beginScan();
        }
    }

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // BluetoothDevice.equals compares addresses, so the list keeps one entry per address,
            // but onDeviceFound still runs for every advertisement, repeats included.
            if (!devices.contains(device)) {
                devices.add(device);
            }
            onDeviceFound(devices, device, rssi, scanRecord);
        }
    };

    /**
     * Starts an LE scan that stops itself after SCAN_PERIOD ms.
     */
    protected void beginScan() {
        // Dropping the pending timeout first gives a restarted scan a full SCAN_PERIOD instead of
        // letting the earlier timer cut it short.
        scanHandler.removeCallbacks(scanTimeout);
        devices.clear();
        log("beginScan");
        getAdapter().startLeScan(scanCallback);
        onScanStarted();
        scanHandler.postDelayed(scanTimeout, SCAN_PERIOD);
    }

    protected void stopScan() {
        // Cancelling the timer keeps a manual stop from being followed by a second stopScan and
        // onScanFinished.
        scanHandler.removeCallbacks(scanTimeout);
        getAdapter().stopLeScan(scanCallback);
        onScanFinished();
    }

    protected void onDeviceFound(List<BluetoothDevice> devices, BluetoothDevice lastDevice, int rssi, byte[] scanRecord) {
        // With the default true, each scan callback, repeats included, calls connect; the scan
        // itself keeps running.
        if (shouldAutoConnect()) {
            connect(lastDevice);
        }
    }

    /**
     * Connects with the shared connection's callback, which passes every GATT event on to this
     * screen's callback, and keeps the GATT on the current LockDevice.
     */
    protected void connect(BluetoothDevice device) {
        onDeviceConnecting(device);
        // The connection's getDevice() is used without a check, so the LockDevice to unlock must
        // already be set on the shared connection.
        LockConnection connection = LockControllerManager.getInstance().getConnection();
        // The delegate is set before connectGatt, so the earliest GATT events already reach this
        // screen's callback.
        connection.setGattCallback(gattCallback);
        BluetoothGatt gatt = device.connectGatt(this, false, connection.getGattCallback());
        connection.getDevice().setGatt(gatt);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log("onConnectionStateChange status:" + status + ",newState:" + newState);
            // Services are discovered only on connect; onServicesDiscovered then looks for the
            // characteristic.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDeviceDisconnected(gatt.getDevice());
                // Every disconnect calls onDeviceDisconnected; only one with a non-success status
                // also calls onConnectionLost.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    onConnectionLost();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LockDevice lockDevice = LockControllerManager.getInstance().getConnection().getDevice();
            // The bluetooth password holds the characteristic UUID as text; UUID.fromString throws
            // IllegalArgumentException if it is not in UUID form.
            UUID uuid = UUID.fromString(lockDevice.getBluetoothPassword());
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                // The first service carrying the UUID wins; if none carries it, nothing is stored
                // and no hook runs.
                if (characteristic != null) {
                    lockDevice.setCharacteristic(characteristic);
                    handleUIWhenDeviceConnected(gatt.getDevice(), gatt, characteristic);
                    return;
                }
            }
        }
    };

    protected boolean isConnected() {
        LockDevice device = LockControllerManager.getInstance().getConnection().getDevice();
        // Counts as connected only when a characteristic was found and the manager still reports
        // the device's MAC as connected.
        return device.getCharacteristic() != null
                && LockControllerManager.getInstance().isDeviceConnected(device.getMac());
    }

    protected void disconnect() {
        // Acts on the shared connection, not on any GATT kept by this screen.
        LockControllerManager.getInstance().getConnection().disconnect2();
    }

    protected void closeConnection() {
        LockControllerManager.getInstance().getConnection().close2();
    }

    protected void handleUIWhenDeviceConnected(BluetoothDevice device, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        log("connected:" + device.getAddress() + ",characteristic:" + characteristic.getUuid());
    }

    protected void onScanStarted() {
    }

    protected void onScanFinished() {
    }

    protected void onDeviceConnecting(BluetoothDevice device) {
    }

    protected void onDeviceDisconnected(BluetoothDevice device) {
    }

    protected void onConnectionLost() {
    }

    protected void onBluetoothEnabled() {
    }

    public void onUnlockSuccess(String message) {
    }

    /**
     * Subclasses return true to make startConnecting begin a scan.
     */
    protected boolean shouldAutoScan() {
        return false;
    }

    /**
     * Subclasses return false to get scan results through onDeviceFound without connecting.
     */
    protected boolean shouldAutoConnect() {
        return true;
    }
}
