package com.ctrip.lock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ctrip.lock.open.OpenLockActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in tests: Bluetooth on with the BLE feature and permissions, starting the open
 * screen, and waiting for the lock's and the SDK's own threads.
 */
public final class LockHost {

    public static void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static String exampleParam() throws Exception {
        return new String(Files.readAllBytes(Paths.get("example/param.json")), StandardCharsets.UTF_8);
    }

    /**
     * Starts the open screen with the param and lets its first poll run.
     */
    public static OpenLockActivity start(String param) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenLockActivity.class);
        if (param != null) {
            intent.putExtra("param", Uri.encode(param));
        }
        OpenLockActivity activity = Robolectric.buildActivity(OpenLockActivity.class, intent).setup().get();
        poll();
        return activity;
    }

    /**
     * Lets the polling threads post their check, then runs it.
     */
    public static void poll() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("PollingThread")) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * The text of a view of the front card.
     */
    public static String frontCard(OpenLockActivity activity, int id) {
        ViewGroup cards = activity.findViewById(com.ctrip.lock.sdk.R.id.mCardContainer);
        View front = cards.getChildAt(cards.getChildCount() - 1);
        return ((TextView) front.findViewById(id)).getText().toString();
    }

    /**
     * A touch from (fromX, y) to (toX, y): a tap when both are equal, else a horizontal swipe.
     */
    public static void touch(View view, float fromX, float toX, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        if (fromX != toX) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
