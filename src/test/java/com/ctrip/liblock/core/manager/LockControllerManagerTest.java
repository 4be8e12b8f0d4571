/*
 * Tests LockControllerManager as a singleton that the configured application attaches before each
 * test. It covers reading the app id from manifest meta-data, and setDevice folding a device for
 * the same lock into the kept one while another lock replaces it and closes the old GATT. It also
 * covers isDeviceConnected following both the GATT link and the adapter state.
 */
package com.ctrip.liblock.core.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.ctrip.liblock.core.api.LockConnection;
import com.ctrip.liblock.core.api.gatt.LockDevice;
import com.ctrip.lock.LockHost;
import com.ctrip.lock.example.ExampleApplication;
import com.ctrip.standin.LockDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class LockControllerManagerTest {
    /**
     * Written in colon form, while the tests also pass it in lower case without colons, so the
     * manager is expected to match MACs regardless of case and separators.
     */
    private static final String MAC = "C4:BE:84:19:37:D8";

    private static void assertThrowsMessage(String message, Runnable action) {
        try {
            action.run();
            // fail throws AssertionError, which is not a RuntimeException, so a missing exception
            // escapes the catch below and fails the test.
            fail("no exception");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void attachReadsTheAppIdFromTheManifest() {
        assertEquals("lock-sdk-app", LockControllerManager.getInstance().getAppId());

        // Clearing the private static field makes getInstance behave as if attach was never
        // called.
        ReflectionHelpers.setStaticField(LockControllerManager.class, "instance", null);
        assertThrowsMessage("you should call LockControllerManager.attach(this)", LockControllerManager::getInstance);

        Application app = RuntimeEnvironment.getApplication();
        // The shadow package manager hands out this same ApplicationInfo, so editing its metaData
        // changes what attach reads.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        assertThrowsMessage("CTRIP_LOCK_APP_ID not found in manifest", () -> LockControllerManager.attach(app));
        // A null bundle gets the same error as an empty one, so attach has to cope with both
        // before reading the key.
        info.metaData = null;
        assertThrowsMessage("CTRIP_LOCK_APP_ID not found in manifest", () -> LockControllerManager.attach(app));
    }

    @Test
    public void setDeviceKeepsTheGattOfTheSameLockAndClosesAnother() {
        LockConnection connection = LockControllerManager.getInstance().getConnection();
        assertSame(connection, LockControllerManager.getInstance().getConnection());
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        LockDevice first = new LockDevice();
        first.setMac(MAC);
        first.setGatt(gatt);
        connection.setDevice(first);

        // Same lock as first, written in lower case without colons: setDevice keeps first and its
        // GATT and copies the new keys and name onto it.
        LockDevice sameLock = new LockDevice();
        sameLock.setMac("c4be841937d8");
        sameLock.setSessionKey("1001");
        sameLock.setKeyboardKey("305128");
        sameLock.setName("305");
        connection.setDevice(sameLock);
        // A second merge with session key 1002 leaves 1001 in place, so values already set on the
        // kept device are not overwritten.
        LockDevice sameAgain = new LockDevice();
        sameAgain.setMac(MAC);
        sameAgain.setSessionKey("1002");
        connection.setDevice(sameAgain);
        assertSame(first, connection.getDevice());
        assertSame(gatt, first.getGatt());
        assertEquals("1001", first.getSessionKey());
        assertEquals("305128", first.getKeyboardKey());
        assertEquals("305", first.getName());

        // Differs only in the last byte, so it counts as another lock: it becomes the device, and
        // first's GATT is closed and cleared.
        LockDevice other = new LockDevice();
        other.setMac("C4:BE:84:19:37:D9");
        connection.setDevice(other);
        assertSame(other, connection.getDevice());
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(first.getGatt());
    }

    @Test
    public void isDeviceConnectedOnlyWhileTheLockIsConnected() throws Exception {
        LockHost.bluetoothOn();
        LockControllerManager manager = LockControllerManager.getInstance();
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        new LockDeviceStandIn(MAC, "8F3A61C2B9D04E7A5C21");
        // Creating the lock object alone does not count as connected.
        assertFalse(manager.isDeviceConnected("c4be841937d8"));

        // A one-element array lets the anonymous callback set a flag that the waitUntil lambda can
        // read; any state change sets it, not only a connect.
        final boolean[] connected = new boolean[1];
        remote.connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                connected[0] = true;
            }
        });
        LockHost.waitUntil(() -> connected[0]);
        // The link was opened through the remote device directly, not through the manager, yet the
        // manager reports it.
        assertTrue(manager.isDeviceConnected("c4be841937d8"));

        // With the adapter off the answer is false, although the test never closed the GATT link.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        assertFalse(manager.isDeviceConnected(MAC));
    }
}
