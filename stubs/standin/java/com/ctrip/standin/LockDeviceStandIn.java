/*
 * Stand-in for a Bluetooth LE door lock, under Robolectric (no real lock can be had here). It
 * advertises to the registered LE scan callbacks, accepts GATT connections through
 * ShadowBluetoothDevice's connection interceptor (one service with the writable characteristic
 * 0000fff6-0000-1000-8000-00805f9b34fb, the device listed as connected for BluetoothManager), and
 * answers the command channel's writes: it collects "R", the 16-char chunks and the "$" end,
 * checks "<OPEN>" + its Bluetooth key, and puts its reply ("<odd code>..." when it opened,
 * "<even code>..." when it refused, ending in "$") into the characteristic's value, 16 chars per
 * write callback and more on each "C". Like a real BLE stack, it calls back from its own thread.
 */
package com.ctrip.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class LockDeviceStandIn {
    public static final UUID CHARACTERISTIC = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final String bluetoothKey;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final List<String> commands = new ArrayList<String>();
    private final List<String> packets = new ArrayList<String>();
    private final StringBuilder received = new StringBuilder();
    private String pendingReply = "";
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;

    public LockDeviceStandIn(String mac, String bluetoothKey) {
        this.bluetoothKey = bluetoothKey;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * One stand-in for each lock of stubs/locks.tsv.
     */
    public static List<LockDeviceStandIn> fromDataFile() throws IOException {
        List<LockDeviceStandIn> locks = new ArrayList<LockDeviceStandIn>();
        for (String[] lock : KeyServerStandIn.readLocks()) {
            locks.add(new LockDeviceStandIn(lock[1], lock[2]));
        }
        return locks;
    }

    /**
     * Reports this lock once to every LE scan running now; call it on the main thread.
     */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /**
     * The commands completed so far, each without its "$" end.
     */
    public synchronized List<String> getCommands() {
        return new ArrayList<String>(commands);
    }

    /**
     * Every packet written so far, in order.
     */
    public synchronized List<String> getPackets() {
        return new ArrayList<String>(packets);
    }

    /**
     * Drops the link as a lock going out of range does: a disconnect with an error status.
     */
    public void dropLink() {
        later(() -> host.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED));
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        host = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.setGattCallback(link);
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        later(newGatt::connect);
    }

    /**
     * Runs on the lock's own thread after a short radio delay.
     */
    private void later(Runnable action) {
        radio.execute(() -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            action.run();
        });
    }

    /**
     * Sits between the GATT and the host's callback, so every event reaches the host from the
     * lock's thread.
     */
    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> host.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> host.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            String packet = new String(characteristic.getValue(), StandardCharsets.ISO_8859_1);
            later(() -> {
                String reply = receive(packet);
                if (reply != null) {
                    characteristic.setValue(reply.getBytes(StandardCharsets.ISO_8859_1));
                }
                host.onCharacteristicWrite(g, characteristic, status);
            });
        }
    };

    /**
     * Returns the next part of the reply once a command is complete or polled, else null and the
     * written value stays.
     */
    private synchronized String receive(String packet) {
        packets.add(packet);
        if (packet.equals("R")) {
            received.setLength(0);
            return null;
        }
        if (packet.equals("C")) {
            return nextReplyPart();
        }
        if (!packet.endsWith("$")) {
            received.append(packet);
            return null;
        }
        received.append(packet, 0, packet.length() - 1);
        String command = received.toString();
        commands.add(command);
        if (command.equals("<OPEN>" + bluetoothKey)) {
            pendingReply = "<1>unlocked-by-bluetooth$";
        } else if (command.startsWith("<OPEN>")) {
            pendingReply = "<2>key-rejected$";
        } else {
            pendingReply = "<4>unknown-command$";
        }
        return nextReplyPart();
    }

    private String nextReplyPart() {
        String part = pendingReply.substring(0, Math.min(16, pendingReply.length()));
        pendingReply = pendingReply.substring(part.length());
        return part;
    }
}
