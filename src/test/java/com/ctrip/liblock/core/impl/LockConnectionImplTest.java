/*
 * Checks the connection from LockControllerManager against locks that answer over GATT. Most tests
 * connect a LockDevice through the connection's own GATT callback with a recording delegate, call
 * openSync, and then compare the result with the commands and packets the lock received. Other
 * tests cover fetching keys from KeyServerStandIn when the device's cache is stale, the cache's
 * seven-day limit kept in TimeCache, and a GATT that calls back inside writeCharacteristic. The
 * last one covers parseResponse on its own.
 */
package com.ctrip.liblock.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.ctrip.liblock.core.api.CommandResult;
import com.ctrip.liblock.core.api.LockConnection;
import com.ctrip.liblock.core.api.gatt.LockDevice;
import com.ctrip.liblock.core.manager.LockControllerManager;
import com.ctrip.lock.LockHost;
import com.ctrip.lock.example.ExampleApplication;
import com.ctrip.standin.KeyServerStandIn;
import com.ctrip.standin.LockDeviceStandIn;
import com.ctrip.util.TimeCache;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class LockConnectionImplTest {
    /**
     * The lock's MAC; the stale-cache test expects the device to end up with these same digits
     * without colons after the key fetch.
     */
    private static final String MAC = "C4:BE:84:19:37:D8";
    private static final String KEY = "8F3A61C2B9D04E7A5C21";

    private LockConnection connection;
    /**
     * Delegate events in order: one "state N" per connection change and one "write" per write
     * callback.
     */
    private final List<String> delegateEvents = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() {
        LockHost.bluetoothOn();
        // commandsAreSentInSixteenCharPackets attaches the manager again and fetches this once
        // more for each case.
        connection = LockControllerManager.getInstance().getConnection();
    }

    /**
     * Connects the current device to the lock in range as BluetoothAccessActivity does, with a
     * delegate that records the callbacks passed on to it.
     */
    private void connect(final LockDevice device) throws Exception {
        // The base screen parses the bluetooth password as the characteristic UUID, so it is set
        // to the lock's characteristic here.
        device.setBluetoothPassword(LockDeviceStandIn.CHARACTERISTIC.toString());
        connection.setDevice(device);
        // Unlike BluetoothAccessActivity, this delegate discovers services on every state change,
        // not only on connect.
        connection.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                delegateEvents.add("state " + newState);
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Takes the characteristic from the first service; the waitUntil below blocks
                // until this has run.
                device.setCharacteristic(gatt.getServices().get(0).getCharacteristic(LockDeviceStandIn.CHARACTERISTIC));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                delegateEvents.add("write");
            }
        });
        // The GATT gets the connection's own callback, so the delegate events checked later show
        // what the connection passed on.
        device.setGatt(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .connectGatt(RuntimeEnvironment.getApplication(), false, connection.getGattCallback()));
        LockHost.waitUntil(() -> device.getCharacteristic() != null);
    }

    private static LockDevice lock(String mac, String bluetoothKey) {
        LockDevice device = new LockDevice();
        device.setMac(mac);
        device.setBluetoothKey(bluetoothKey);
        // Giving the device a keyboard key makes isCacheValid true, so openSync goes straight to
        // the lock.
        device.setKeyboardKey("305128");
        return device;
    }

    @Test
    public void openWithAValidCacheSendsTheBluetoothKey() throws Exception {
        LockDeviceStandIn lock = new LockDeviceStandIn(MAC, KEY);
        connect(lock(MAC, KEY));

        CommandResult result = connection.openSync();

        assertEquals(200, result.getStatus());
        assertEquals(1, result.getCode());
        // toString gives the "<code>payload" form that parseResponse builds.
        assertEquals("<1>unlocked-by-bluetooth", result.toString());
        // Exactly one OPEN command, carrying the key, reached the lock.
        assertEquals(Collections.singletonList("<OPEN>" + KEY), lock.getCommands());
        assertEquals("state " + BluetoothProfile.STATE_CONNECTED, delegateEvents.get(0));
        // The write callbacks were passed on to the delegate as well.
        assertTrue(delegateEvents.contains("write"));
    }

    @Test
    public void commandsAreSentInSixteenCharPackets() throws Exception {
        // Each row holds a key and then the packets expected. "<OPEN>" plus the 14-char key plus
        // "$" is 21 chars, which splits into 16 and 5. With the 26-char key the text is 32 chars,
        // so "$" goes out alone. Every command is preceded by "R" and followed by "C".
        String[][] cases = {{"14-char-key-ab", "R", "<OPEN>14-char-ke", "y-ab$", "C"},
                {"26-char-key-abcdefghijklmn", "R", "<OPEN>26-char-ke", "y-abcdefghijklmn", "$", "C"}};
        for (String[] packets : cases) {
            // Attaches again and fetches the connection again, so each case starts from the
            // manager's current connection.
            LockControllerManager.attach(RuntimeEnvironment.getApplication());
            connection = LockControllerManager.getInstance().getConnection();
            LockDeviceStandIn lock = new LockDeviceStandIn(MAC, packets[0]);
            connect(lock(MAC, packets[0]));
            assertEquals(1, connection.openSync().getCode());
            assertEquals(Arrays.asList(packets).subList(1, packets.length), lock.getPackets());
        }
    }

    @Test
    public void openWithAStaleCacheFetchesTheKeysFirst() throws Exception {
        // Stopped in finally, so a failed assertion does not leave it running.
        KeyServerStandIn server = KeyServerStandIn.start();
        try {
            LockDeviceStandIn lock = new LockDeviceStandIn(MAC, KEY);
            LockDevice device = new LockDevice();
            // The MAC differs from the lock's and there is no keyboard key, so the cache is
            // invalid and openSync first fetches keys for session "1001".
            device.setMac("00:00:00:00:01:01");
            device.setSessionKey("1001");
            connect(device);

            CommandResult result = connection.openSync();

            assertEquals(200, result.getStatus());
            assertEquals(1, result.getCode());
            // After the fetch the device holds the server's MAC, stored without colons, and its
            // keyboard key.
            assertEquals("C4BE841937D8", device.getMac());
            assertEquals("305128", device.getKeyboardKey());
            assertEquals(Collections.singletonList("<OPEN>" + KEY), lock.getCommands());

            // An unknown session gives status 404 with the server's message as value, sets the
            // device state to 404, and sends the lock no second command.
            LockDevice unknown = new LockDevice();
            unknown.setMac("00:00:00:00:01:02");
            unknown.setSessionKey("9999");
            connection.setDevice(unknown);
            result = connection.openSync();
            assertEquals(404, result.getStatus());
            assertEquals("unknown lock", result.getValue());
            assertEquals(404, unknown.getState());
            assertEquals(1, lock.getCommands().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void keyCacheLastsSevenDaysFromTheKeyboardKey() {
        LockDevice device = new LockDevice();
        device.setMac("00:00:00:00:02:01");
        // There is no keyboard key and no stored time, so the cache is invalid.
        assertFalse(device.isCacheValid());
        device.setKeyboardKey("305128");
        assertTrue(device.isCacheValid());
        // The TimeCache key is the MAC's digits without colons followed by "d". A time 7 days
        // minus 1 minute old is still valid, and 7 days plus 1 minute old is expired.
        TimeCache.putLong("000000000201d", System.currentTimeMillis() - Duration.ofDays(7).minusMinutes(1).toMillis());
        assertTrue(device.isCacheValid());
        TimeCache.putLong("000000000201d", System.currentTimeMillis() - Duration.ofDays(7).plusMinutes(1).toMillis());
        assertFalse(device.isCacheValid());

        LockDevice bare = new LockDevice();
        bare.setMac("00:00:00:00:02:02");
        // Two fresh devices with the same MAC go in one after the other; the connection's device
        // still has no valid cache.
        connection.setDevice(bare);
        LockDevice bareAgain = new LockDevice();
        bareAgain.setMac("00:00:00:00:02:02");
        connection.setDevice(bareAgain);
        assertFalse(connection.getDevice().isCacheValid());
    }

    /**
     * A lock that calls back inside writeCharacteristic, as a binder thread may before the sender
     * goes on: the command's end and each poll get the next reply; once they run out it calls back
     * with the poll unchanged, or not at all when silent.
     */
    private void connectAnsweringAtOnce(String mac, final boolean silent, String... replies) {
        // The command's last packet and each poll take the next reply in order.
        final Deque<String> next = new ArrayDeque<String>(Arrays.asList(replies));
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(LockDeviceStandIn.CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        new BluetoothGattService(LockDeviceStandIn.CHARACTERISTIC, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(characteristic);
        LockDevice device = lock(mac, KEY);
        device.setCharacteristic(characteristic);
        // The shadow GATT has no real link; each write goes to the callback set below, on the
        // writing thread.
        device.setGatt(ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)));
        shadowOf(device.getGatt()).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                String packet = written.getStringValue(0);
                // Only a packet ending in "$", meaning a command's end, or a "C" poll gets a
                // reply; other packets go back unchanged.
                if (packet.endsWith("$") || packet.equals("C")) {
                    if (next.isEmpty() && silent) {
                        return;
                    }
                    if (!next.isEmpty()) {
                        // Replacing the written value is how the reply reaches the sender, which
                        // reads it in the callback.
                        written.setValue(next.poll());
                    }
                }
                // Runs before writeCharacteristic returns, so the connection receives the reply
                // while still inside its own write.
                connection.getGattCallback().onCharacteristicWrite(gatt, written, status);
            }
        });
        connection.setDevice(device);
    }

    @Test
    public void openEndsWhenTheLockAnswersAtOnceFallsSilentOrNeverEnds() {
        // A full reply ending in "$" finishes the open at once with code 1.
        connectAnsweringAtOnce("00:00:00:00:03:01", false, "<1>unlocked$");
        assertEquals(1, connection.openSync().getCode());
        // The partial reply has no "$", and later polls get no callback, so openSync gives up with
        // -2.
        connectAnsweringAtOnce("00:00:00:00:03:02", true, "<1>unlocked-by-b");
        assertEquals(-2, connection.openSync().getCode());
        // Here polls are answered with "C" unchanged and the reply never ends, which also gives
        // -2.
        connectAnsweringAtOnce("00:00:00:00:03:03", false, "<1>unlocked-by-b");
        assertEquals(-2, connection.openSync().getCode());
    }

    @Test
    public void parseResponseReadsCodeAndPayload() {
        CommandResultImpl result = new CommandResultImpl();
        // A framed "<code>payload$" reply gives the code and the payload without "$".
        LockConnectionImpl.parseResponse(result, "<1>abc$");
        assertEquals(1, result.getCode());
        assertEquals("<1>abc", result.toString());

        result = new CommandResultImpl();
        // A bare number sets the code, and the payload stays null.
        LockConnectionImpl.parseResponse(result, "-2");
        assertEquals(-2, result.getCode());
        assertEquals("<-2>null", result.toString());

        // The same result object is reused; a non-numeric code field yields the value asserted
        // below rather than throwing.
        LockConnectionImpl.parseResponse(result, "<x>y$");
        assertEquals(536870944, result.getCode());
    }
}
