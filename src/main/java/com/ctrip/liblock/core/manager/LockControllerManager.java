/*
 * Process-wide holder for the lock SDK. attach builds the singleton from the Application and reads
 * the app id from manifest meta-data, and getInstance throws until attach has run. getConnection
 * takes one LockConnection from LockConnectionFactory on first use and caches it.
 * GattCallbackDispatcher reaches the current device through that cached connection.
 * isDeviceConnected asks the system BluetoothManager whether a MAC has a connected GATT link.
 */
package com.ctrip.liblock.core.manager;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.ctrip.util.HexEncoder;
import com.ctrip.liblock.core.api.AppIdProvider;
import com.ctrip.liblock.core.api.LockConnection;

/**
 * AppId, 用于标识接入App。
 *   接入此SDK，需在manifest中声明CTRIP_LOCK_APP_ID。
 */
public class LockControllerManager {
    private String appId;
    private static LockControllerManager instance;
    private LockConnection connection;
    private Application application;

    public AppIdProvider getAppIdProvider() {
        return appIdProvider;
    }

    /**
     * Has no setter here, so getAppIdProvider returns null unless set elsewhere in this class.
     */
    private AppIdProvider appIdProvider;

    private LockControllerManager() {
    }



    public String getAppId() {
        return appId;
    }

    /**
     * Reads CTRIP_LOCK_APP_ID from the manifest meta-data and keeps the Application for later
     * system-service lookups. If there is no meta-data bundle or no CTRIP_LOCK_APP_ID in it, appId
     * stays null, the empty check fails and a RuntimeException is thrown.
     */
    private void readAppId(Application application) {
        this.application = application;
        try {
            ApplicationInfo applicationInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle dataBundle = applicationInfo.metaData;
            appId = null;
            if (null != dataBundle && null != dataBundle.get("CTRIP_LOCK_APP_ID")) {
                appId = String.valueOf(dataBundle.get("CTRIP_LOCK_APP_ID"));
            }
            if (TextUtils.isEmpty(appId)) {
                throw new RuntimeException("\nError:Acme LockControllerManager initialize failed." +
                        "\nReason: CTRIP_LOCK_APP_ID not found in manifest." +
                        "\nResolution:you need declared <meta-data android:name=\"CTRIP_LOCK_APP_ID\" android:value=\"YOUR APP ID\"></meta-data> the manifest.xml in application node");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged, which leaves appId null without throwing.
            e.printStackTrace();
        }
    }

    /**
     * initialize the lock control manager,you should call it in android.app.Application.onCreate().
     *
     * @param application the application instance
     */
    public static void attach(Application application) {
        // Each call replaces the singleton and drops any cached connection. The instance is
        // assigned before readAppId, so it stays set even when readAppId throws.
        instance = new LockControllerManager();
        instance.readAppId(application);
    }

    public static LockControllerManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("LockControllerManager has not yet initialized. you should call LockControllerManager.attach(this) in Application.onCreate()");
        }
        return instance;
    }

    public LockConnection getConnection() {
        if (connection == null) {
            // Created on first call and reused afterwards, including across setDevice changes of
            // the device.
            connection = LockConnectionFactory.getInstance().getConnection();
        }
        return connection;
    }

    public boolean isDeviceConnected(String mac) {
        // Needs attach to have run, since application is only set by readAppId.
        if (!hasBluetoothLe()) {
            return false;
        }
        mac = HexEncoder.formatMac(mac);
        final BluetoothManager bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is available and enabled on the device.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }
        // Only STATE_CONNECTED counts. Connecting or disconnecting states give false. An invalid
        // MAC makes getRemoteDevice throw IllegalArgumentException.
        int connectionState = bluetoothManager.getConnectionState(bluetoothAdapter.getRemoteDevice(mac), BluetoothGatt.GATT);
        return connectionState == BluetoothGatt.STATE_CONNECTED;
    }

    private boolean hasBluetoothLe() {
        return application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


}
