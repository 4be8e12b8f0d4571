/*
 * Starts one unlock from the outside of the SDK and prints what results. The test first sets the
 * Robolectric host so Bluetooth LE looks present, on and permitted, and then launches the screen.
 * It taps the button before the locks advertise. It then pumps the main looper until the label
 * text changes or 20 s pass, and reads the screen and the captured log.
 */
package com.ctrip.lock.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ctrip.lock.open.OpenLockActivity;
import com.ctrip.lock.sdk.R;
import com.ctrip.standin.LockDeviceStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import ctrip.base.logical.util.CtripActionLogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the SDK as an integrating app does, with Robolectric as the Android host: Bluetooth on,
 * the locks of stubs/locks.tsv in range, OpenLockActivity started with the param of the file
 * named by -Dexample.param (example/param.json by default), the lock button tapped. Then it prints
 * what the screen shows and the action-log events.
 * Run: mvn -q test -Dtest=ExampleRun [-Dexample.param=example/param-wrong-key.json]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the adapter on, so any check of adapter.isEnabled(), such as
        // BluetoothAccessActivity.isBluetoothEnabled in onResume, sees it on and the enable prompt
        // is not launched.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // isBluetoothReady needs this feature as well as an enabled adapter.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Granting these up front means permission checks pass without any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        // The default path is relative to the working directory; a missing file throws here and
        // fails the run.
        String param = new String(Files.readAllBytes(Paths.get(System.getProperty("example.param", "example/param.json"))),
                StandardCharsets.UTF_8);

        // The whole JSON text goes in URI-encoded, as the single extra "param".
        Intent intent = new Intent(app, OpenLockActivity.class).putExtra("param", Uri.encode(param));
        // setup() runs the lifecycle through resume; idleFor then moves the paused main looper 600
        // ms, so tasks posted with delays up to that run.
        OpenLockActivity activity = Robolectric.buildActivity(OpenLockActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        TextView label = activity.findViewById(R.id.mLabel0);
        TextView button = activity.findViewById(R.id.mLightButton);
        // The click comes before the locks advertise, so whatever the tap starts is already
        // running when the adverts arrive.
        button.performClick();
        for (LockDeviceStandIn lock : LockDeviceStandIn.fromDataFile()) {
            lock.advertise();
        }
        // The 20 s deadline is wall-clock time. Each pass sleeps 20 ms and then runs what has been
        // queued on the main looper, which is where Bluetooth callbacks post UI work.
        long deadline = System.currentTimeMillis() + 20000;
        while ("开门中...".equals(label.getText().toString()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }

        ViewGroup cards = activity.findViewById(R.id.mCardContainer);
        // Walks the children from last to first, so the most recently added view prints first.
        for (int i = cards.getChildCount() - 1; i >= 0; i--) {
            System.out.println("card: " + ((TextView) cards.getChildAt(i).findViewById(R.id.mRoomName)).getText());
        }
        System.out.println("label: " + label.getText());
        System.out.println("button: " + button.getText());
        // ShadowLog keeps every log call made in the run; only the items under the action-log tag
        // print here.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CtripActionLogUtil.TAG)) {
            System.out.println("action log: " + item.msg);
        }
    }
}
