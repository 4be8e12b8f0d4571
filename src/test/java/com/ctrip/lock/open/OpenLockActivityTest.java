/*
 * Drives OpenLockActivity end to end through LockHost: a param JSON starts it, and the example
 * param gives two lock cards. LockDeviceStandIn locks advertise and answer once the lock button
 * starts a scan. The tests cover error params, card swipes that change the manager's current
 * device and restart scanning, and the open result and its reset. They also cover a wrong key, the
 * Bluetooth panels following adapter state and broadcasts, and the events logged under the action
 * log tag. setUp turns Bluetooth on before each test.
 */
package com.ctrip.lock.open;

import static android.os.Looper.getMainLooper;
import static com.ctrip.lock.LockHost.frontCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ctrip.liblock.core.api.gatt.LockDevice;
import com.ctrip.liblock.core.manager.LockControllerManager;
import com.ctrip.lock.LockHost;
import com.ctrip.lock.example.ExampleApplication;
import com.ctrip.lock.sdk.R;
import com.ctrip.standin.LockDeviceStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ctrip.base.logical.util.CtripActionLogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class OpenLockActivityTest {
    /**
     * Label shown after a successful open; the repeat tap in lockButtonConnectsOpensAndResets
     * waits for the same text.
     */
    private static final String OPENED = "门锁已经打开，您可以开门了";

    @Before
    public void setUp() {
        LockHost.bluetoothOn();
    }

    /**
     * The lock of the selected card, as the activity has handed it to the shared connection.
     */
    private static LockDevice current() {
        return LockControllerManager.getInstance().getConnection().getDevice();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Counts LE scan callbacks registered on the shadow adapter: 1 while a scan runs, 0 once it
     * has stopped or never started.
     */
    private static int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size();
    }

    /**
     * Messages logged under the action log tag, in logging order, so tests can pick events by
     * position.
     */
    private static List<String> actionLog() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CtripActionLogUtil.TAG)) {
            events.add(item.msg);
        }
        return events;
    }

    /**
     * Taps the lock button with every stand-in lock in range and waits for the result label.
     */
    private static List<LockDeviceStandIn> tapLockButton(Activity activity) throws Exception {
        // Locks are read before the tap but advertise only once the in-progress label shows, so
        // the scan that the tap starts is the one that finds them.
        List<LockDeviceStandIn> locks = LockDeviceStandIn.fromDataFile();
        activity.findViewById(R.id.mLightButton).performClick();
        assertEquals("开门中...", text(activity, R.id.mLabel0));
        for (LockDeviceStandIn lock : locks) {
            lock.advertise();
        }
        // Ends on either the success or the failure label; waitUntil fails after its 15-second
        // deadline.
        LockHost.waitUntil(() -> !text(activity, R.id.mLabel0).equals("开门中..."));
        return locks;
    }

    @Test
    public void paramShowsTheLockCardsAndScansForTheFirst() throws Exception {
        OpenLockActivity activity = LockHost.start(LockHost.exampleParam());

        assertEquals("305", frontCard(activity, R.id.mRoomName));
        assertEquals("豪华大床房", frontCard(activity, R.id.mRoomType));
        assertEquals("开门密码:305128", frontCard(activity, R.id.mPasswordLabel));
        assertEquals(2, ((com.ctrip.lock.widget.IndicatorView) activity.findViewById(R.id.mIndicatorView)).getCount());
        // The first card's lock becomes the current device, and its MAC is upper case without
        // colons; the poll in start let one scan begin for it.
        assertEquals("C4BE841937D8", current().getMac());
        assertTrue(shown(activity, R.id.mBluetoothOn));
        assertEquals(1, scans());
        activity.findViewById(R.id.mMakeCall).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Collections.singletonList("021-34064880"), help.getStringArrayListExtra("numbers"));
    }

    @Test
    public void paramWithoutLocksShowsItsError() {
        // Error codes 1 to 3 pick these texts in order, and code 3 shows an empty message; with no
        // locks the failure panel shows and retry stays hidden.
        String[] messages = {"您尚未入住，等待分配房间", "该智能房卡已失效！", ""};
        for (int error = 1; error <= 3; error++) {
            OpenLockActivity activity = LockHost.start("{\"locks\":[],\"error\":" + error + "}");
            assertEquals(messages[error - 1], text(activity, R.id.mErrorMessageView));
            assertTrue(shown(activity, R.id.mGetKeyFailed));
            assertFalse(shown(activity, R.id.mRetry));
        }
        // A param with no locks key behaves like an empty list.
        assertEquals(messages[0], text(LockHost.start("{\"error\":1}"), R.id.mErrorMessageView));

        // The lock without a MAC gets no card, so the indicator counts 1, and a usable lock wins
        // over the error code: the Bluetooth panel shows.
        OpenLockActivity activity = LockHost.start("{\"locks\":[{\"roomName\":\"305\",\"mac\":\"C4:BE:84:19:37:D8\"},"
                + "{\"roomName\":\"306\"}],\"phones\":[{\"number\":\"021\"}],\"error\":1}");
        assertEquals(1, ((com.ctrip.lock.widget.IndicatorView) activity.findViewById(R.id.mIndicatorView)).getCount());
        assertTrue(shown(activity, R.id.mBluetoothOn));
        // The test expects an empty numbers list even though the param holds one phone entry.
        activity.findViewById(R.id.mMakeCall).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("numbers").isEmpty());

        // A missing param shows a toast and finishes the screen.
        activity = LockHost.start(null);
        assertEquals("请求参数不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipingTheCardsSelectsAnotherLockAndScansForIt() throws Exception {
        OpenLockActivity activity = LockHost.start(LockHost.exampleParam());
        // The advertised first lock is found and the scan begun at start stops, leaving no
        // callback.
        LockDeviceStandIn.fromDataFile().get(0).advertise();
        assertEquals(0, scans());

        View cards = activity.findViewById(R.id.mCardContainer);
        // Swiping left from x 150 to 50 brings card 306 to the front and makes its lock current;
        // the poll then starts a new scan.
        LockHost.touch(cards, 150, 50, 50);
        assertEquals("306", frontCard(activity, R.id.mRoomName));
        assertEquals("C4BE841937D9", current().getMac());
        LockHost.poll();
        assertEquals(1, scans());

        // Two right swipes on a two-card loop move index 1 to 0 and then to -1, which wraps back
        // to card 306.
        LockHost.touch(cards, 150, 250, 50);
        LockHost.touch(cards, 150, 250, 50);
        assertEquals("306", frontCard(activity, R.id.mRoomName));
        assertEquals("C4BE841937D9", current().getMac());
    }

    @Test
    public void lockButtonConnectsOpensAndResets() throws Exception {
        OpenLockActivity activity = LockHost.start(LockHost.exampleParam());
        TextView button = activity.findViewById(R.id.mLightButton);

        List<LockDeviceStandIn> locks = tapLockButton(activity);

        assertEquals(OPENED, text(activity, R.id.mLabel0));
        assertEquals("成功", button.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.battery_indicator_fine), button.getCurrentTextColor());
        // The first 35 characters are "trace " (6), the code (18), a space (1) and "{duration="
        // (10); the params pass through a TreeMap, so duration comes first and result last.
        assertEquals("trace o_lock_open_result {duration=", actionLog().get(2).substring(0, 35));
        assertTrue(actionLog().get(2).endsWith("mac=C4BE841937D8, result=1}"));
        // Five seconds of main-looper time return the button to its idle label and enable it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("开锁", button.getText().toString());
        assertTrue(button.isEnabled());

        // A second tap reuses the open link: the lock receives its second command and no scan
        // starts.
        button.performClick();
        LockHost.waitUntil(() -> locks.get(0).getCommands().size() == 2);
        LockHost.waitUntil(() -> text(activity, R.id.mLabel0).equals(OPENED));
        assertEquals(0, scans());

        // Dropping the link from the lock side disables the button.
        locks.get(0).dropLink();
        LockHost.waitUntil(() -> !button.isEnabled());
    }

    @Test
    public void lockButtonShowsTheFailureForAWrongKeyAndAsksForBluetoothWhenOff() throws Exception {
        // A wrong Bluetooth key ends in the failure label, the critical color, a disabled button
        // and result=0 in the trace.
        OpenLockActivity activity = LockHost.start(
                "{\"locks\":[{\"roomName\":\"305\",\"bluetoothPassword\":\"0000\",\"mac\":\"C4:BE:84:19:37:D8\"}]}");
        TextView button = activity.findViewById(R.id.mLightButton);
        tapLockButton(activity);

        assertEquals("开门失败\n您还可以试试密码开门", text(activity, R.id.mLabel0));
        assertEquals("失败", button.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.battery_indicator_critical), button.getCurrentTextColor());
        assertFalse(button.isEnabled());
        assertTrue(actionLog().get(2).endsWith("result=0}"));

        // After the reset delay, a tap with the adapter off asks the user to enable Bluetooth.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        button.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void tappingThePasswordOfTheCardShowsTheKeyboardKey() throws Exception {
        OpenLockActivity activity = LockHost.start(LockHost.exampleParam());
        ViewGroup cards = activity.findViewById(R.id.mCardContainer);
        // Child 1 is the front card, since the front is the last child; its password area's bounds
        // are moved into container coordinates so the tap lands on their center.
        View info = cards.getChildAt(1).findViewById(R.id.mPasswordInfo);
        Rect bounds = new Rect();
        info.getDrawingRect(bounds);
        cards.offsetDescendantRectToMyCoords(info, bounds);
        LockHost.touch(cards, bounds.centerX(), bounds.centerX(), bounds.centerY());
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开门密码：305128", shadowOf(dialog).getMessage().toString());
        assertEquals("密码开门", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void bluetoothPanelsFollowTheAdapterState() throws Exception {
        // With the adapter off before start, the off panel shows and no scan begins.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        OpenLockActivity activity = LockHost.start(LockHost.exampleParam());
        assertTrue(shown(activity, R.id.mBluetoothOff));
        assertEquals(0, scans());

        activity.findViewById(R.id.mOpenBluetooth).performClick();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter is switched on before the result is delivered, as it would be after a user
        // accepts the enable request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(shown(activity, R.id.mBluetoothOn));

        List<LockDeviceStandIn> locks = tapLockButton(activity);
        // An off broadcast after a completed open shows the failure panel and clears the current
        // device's GATT.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(activity, R.id.mGetKeyFailed));
        assertNull(current().getGatt());

        // Retry starts one fresh scan, but the lock still holds only the single command from the
        // first open.
        activity.findViewById(R.id.mRetry).performClick();
        LockHost.poll();
        assertEquals(1, scans());
        assertEquals(1, locks.get(0).getCommands().size());
    }

    @Test
    public void actionLogGetsThePageAndTheMappedClicks() throws Exception {
        // Error 2 with no locks; the three clicks log in order, and the retry click adds no event,
        // so only the page and two codes appear.
        OpenLockActivity activity = LockHost.start("{\"locks\":[],\"error\":2}");
        activity.findViewById(R.id.mRetry).performClick();
        activity.findViewById(R.id.mOpenBluetooth).performClick();
        activity.findViewById(R.id.mFailTip).performClick();

        assertEquals(java.util.Arrays.asList("page hotel_lock_open", "code c_lock_open_enable_ble",
                "code c_lock_open_contact_admin"), actionLog());
    }
}
