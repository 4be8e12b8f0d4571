/*
 * Drives a door-unlock screen: it reads a list of locks from the launching intent, shows them as
 * looping cards, and opens the selected lock over Bluetooth. Selecting a card, or setup for the
 * first card, builds a LockDevice, makes it the current device of the shared LockControllerManager
 * connection, and starts a PollingThread scan. Tapping the main button either opens at once when
 * already connected, or sets openRequested and openAfterConnect and scans. onDeviceFound then
 * matches the scanned MAC, connects on a worker thread, and handleUIWhenDeviceConnected calls
 * openSync. openSync runs the blocking open on its own thread and posts success or failure styling
 * back to the UI, which resetButtonDelayed undoes after five seconds.
 */
package com.ctrip.lock.open;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.ctrip.util.HexEncoder;
import com.ctrip.util.TextStyleUtil;
import com.ctrip.libbase.BluetoothAccessActivity;
import com.ctrip.liblock.core.api.CommandResult;
import com.ctrip.liblock.core.api.gatt.LockDevice;
import com.ctrip.liblock.core.api.network.ILockInfo;
import com.ctrip.liblock.core.impl.network.LockInfo;
import com.ctrip.liblock.core.manager.LockControllerManager;
import com.ctrip.lock.sdk.R;
import com.ctrip.lock.widget.CardContainer;
import com.ctrip.lock.widget.IndicatorView;
import com.ctrip.lock.widget.LoopAdapter;
import com.ctrip.lock.widget.OnIndexChangeListener;
import com.ctrip.lock.widget.RadioContainer;

import ctrip.base.logical.util.CtripActionLogUtil;
import ctrip.foundation.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides that change views from base-class callbacks route the change through runOnUiThread, so
 * they may be invoked from any thread.
 */
public class OpenLockActivity extends BluetoothAccessActivity implements View.OnClickListener {

    TextView lockButton;
    TextView statusText;
    TextView labelText;
    TextView keyboardPasswordText;
    RadioContainer radioContainer;
    IndicatorView indicatorView;
    private CardContainer cardContainer;
    private View cardContainerMask;
    private View bluetoothOnView;
    private View bluetoothOffView;
    private View getKeyFailedView;
    private View openBluetoothView;
    private TextView errorMessageView;
    private View retryView;
    private TextView makeCallView;
    private ViewGroup failTipContainer;
    private TextView failTipView;
    private View progressBar;
    private String errorMessage;
    /**
     * Current scan thread; startScan cancels it if it is still alive before replacing it.
     */
    private PollingThread scanThread;
    LoopAdapter<ILockInfo> lockInfoAdapter;
    Handler handler = new Handler();
    private ArrayList<String> phoneNumbers = new ArrayList<String>();
    List<ILockInfo> lockInfos;//需要开门的锁列表
    /**
     * When true, loadLockInfos ignores the intent and returns two LocalLockInfo placeholders; it
     * starts false and nothing in this class sets it.
     */
    boolean useLocalLocks = false;
    /**
     * Set by the lock button when not yet connected; onDeviceFound clears it on the first matching
     * result, so only one connect is started per tap.
     */
    private boolean openRequested = false;
    /**
     * Set together with openRequested; handleUIWhenDeviceConnected clears it and runs openSync, so
     * a tap made while disconnected still opens once the connection is up.
     */
    private boolean openAfterConnect = false;
    /**
     * Guards handleUIWhenDeviceConnected so the connect handling and the pending open run once per
     * connection; cleared before each new scan from the button or retry listener.
     */
    boolean connected;

    /**
     * Clears connected before rescanning so the next connection callback is handled again instead
     * of being ignored.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            connected = false;
            beginScan();
        }
    };

    /**
     * Maps clicked view ids to action-log codes for logClick; a click on any id not in this map is
     * not logged, and two ids share the same contact code.
     */
    private HashMap<Integer, String> logCodes = new HashMap<Integer, String>() {{
        put(R.id.mLightButton, "c_lock_open_door");
        put(R.id.mMakeCall, "c_lock_open_contact_admin");
        put(R.id.mFailTip, "c_lock_open_contact_admin");
        put(R.id.mPasswordInfo, "c_lock_open_show_passord");
        put(R.id.mOpenBluetooth, "c_lock_open_enable_ble");
    }};

    /**
     * initViews loads lockInfos, which the panel helpers and click paths read without a null
     * check, so it runs right after the layout is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_lock_3);
        initViews();
        CtripActionLogUtil.logPage("hotel_lock_open");
    }

    /**
     * Empty override: any call to enableBluetooth on this activity does nothing, and onClick
     * reaches the base behaviour through super.enableBluetooth only when the user taps the lock
     * button or the open-Bluetooth view.
     */
    @Override
    protected void enableBluetooth() {
    }


    /**
     * The four panels (Bluetooth on, Bluetooth off, key failed, progress) are mutually exclusive;
     * each helper here sets all four.
     */
    private void showKeyFailedView() {
        bluetoothOnView.setVisibility(View.GONE);
        bluetoothOffView.setVisibility(View.GONE);
        getKeyFailedView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * With no locks the key-failed panel is shown even though Bluetooth is on, since there is
     * nothing to open.
     */
    private void updateBluetoothView() {
        if (lockInfos.size() == 0) {
            showKeyFailedView();
        } else {
            bluetoothOnView.setVisibility(View.VISIBLE);
            bluetoothOffView.setVisibility(View.GONE);
            getKeyFailedView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Same empty-list rule as updateBluetoothView, but shows the Bluetooth-off panel when locks
     * exist.
     */
    final void showBluetoothOffView() {
        if (lockInfos.size() == 0) {
            showKeyFailedView();
        } else {
            bluetoothOnView.setVisibility(View.GONE);
            bluetoothOffView.setVisibility(View.VISIBLE);
            getKeyFailedView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every panel and shows only the progress bar; initViews ends with this call.
     */
    private void showProgressView() {
        bluetoothOnView.setVisibility(View.GONE);
        bluetoothOffView.setVisibility(View.GONE);
        getKeyFailedView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Re-measures and redraws radioContainer 100 ms later through the activity handler, so the
     * change runs after the panel visibility updates already queued.
     */
    final void refreshCardLayout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OpenLockActivity.this.radioContainer.requestLayout();
                OpenLockActivity.this.radioContainer.invalidate();
            }
        }, 100);
    }

    /**
     * Swaps to the Bluetooth-on panel, or key-failed when the list is empty, and schedules the
     * delayed relayout of the circle view.
     */
    @Override
    protected void onBluetoothEnabled() {
        updateBluetoothView();

        refreshCardLayout();
    }

    /**
     * Binds views, hides the status, mask and contact views, then calls setupCards; the retry
     * visibility check below depends on setupCards having filled lockInfos.
     */
    private void initViews() {
        lockButton = (TextView) findViewById(R.id.mLightButton);
        statusText = (TextView) findViewById(R.id.mStatus);
        statusText.setVisibility(View.GONE);
        indicatorView = (IndicatorView) findViewById(R.id.mIndicatorView);
        cardContainer = (CardContainer) findViewById(R.id.mCardContainer);
        cardContainerMask = findViewById(R.id.mCardContainerMask);
        cardContainerMask.setVisibility(View.GONE);
        makeCallView = (TextView) findViewById(R.id.mMakeCall);
        labelText = (TextView) findViewById(R.id.mLabel0);
        radioContainer = (RadioContainer) findViewById(R.id.mRadioContainer);


        bluetoothOnView = findViewById(R.id.mBluetoothOn);
        bluetoothOffView = findViewById(R.id.mBluetoothOff);
        getKeyFailedView = findViewById(R.id.mGetKeyFailed);
        openBluetoothView = findViewById(R.id.mOpenBluetooth);
        retryView = findViewById(R.id.mRetry);


        openBluetoothView.setOnClickListener(this);
        retryView.setOnClickListener(this);
        lockButton.setText(R.string.lock_key);

        makeCallView.setOnClickListener(this);
        failTipContainer = (ViewGroup) findViewById(R.id.mFailTipContainer);
        failTipContainer.setVisibility(View.GONE);
        failTipView = (TextView) findViewById(R.id.mFailTip);
        failTipView.setOnClickListener(this);

        failTipView.setVisibility(View.GONE);
        makeCallView.setVisibility(View.GONE);
        keyboardPasswordText = (TextView) findViewById(R.id.mKeyboardPasswordText);
        progressBar = findViewById(R.id.mProgressBar);
        errorMessageView = (TextView) findViewById(R.id.mErrorMessageView);
        setupCards();

        lockButton.setOnClickListener(this);
        TextStyleUtil.apply(lockButton);
        // Retry is offered only when at least one lock was loaded.
        retryView.setVisibility(lockInfos.size() > 0 ? View.VISIBLE : View.GONE);
        showProgressView();
    }

    /**
     * Always returns exactly two placeholder entries, used when useLocalLocks is set.
     */
    private List<ILockInfo> createLocalLockInfos() {
        List<ILockInfo> result = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ILockInfo info = new LocalLockInfo();
            result.add(info);
        }
        return result;
    }


    /**
     * Parses the JSON in the param extra: each entry of locks becomes a LockInfo, phones fill
     * phoneNumbers for the help screen, and error picks errorMessage. A missing or empty extra
     * shows a toast, finishes the activity and returns an empty list, which setupCards turns into
     * the key-failed panel.
     */
    protected List<ILockInfo> loadLockInfos() {
        if (useLocalLocks) {
            return this.createLocalLockInfos();
        }
        List<ILockInfo> result = new ArrayList<ILockInfo>();
        Intent intent = this.getIntent();
        String params = intent.getStringExtra("param");
        if (TextUtils.isEmpty(params)) {
            Toast.makeText(getApplication(), "请求参数不正确", Toast.LENGTH_SHORT).show();
            this.finish();
            result = new ArrayList<ILockInfo>(0);
            return result;
        }
        // The extra arrives URI-encoded, so it is decoded before JSON parsing.
        String json = Uri.decode(params);
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray locks = jsonObject.optJSONArray("locks");
            final int count = locks == null ? 0 : locks.length();
            JSONObject item;
            for (int i = 0; i < count; i++) {
                item = locks.getJSONObject(i);
                LockInfo info = new LockInfo();
                info.setName(item.optString("roomName"));
                info.setRoomType(item.optString("roomType"));
                info.setKeyboardPassword(item.optString("keyboardPassword"));
                info.setBluetoothPassword(item.optString("bluetoothPassword"));
                // mac is read with getString, so an entry without it throws JSONException; the
                // catch below then returns the locks parsed so far, and phones and error are
                // skipped.
                info.setMacAddress(item.getString("mac"));
                result.add(info);
            }
            JSONArray phones = jsonObject.optJSONArray("phones");
            if (phones != null) {
                final int phoneCount = phones.length();
                for (int i = 0; i < phoneCount; i++) {
                    JSONObject phoneObj = phones.getJSONObject(i);
                    String number = phoneObj.optString("number");
                    phoneNumbers.add(number);
                }
            }
             // Error 1 and 2 pick the messages that setupCards shows when no lock loaded; any
             // other value, including a missing field for which optInt gives 0, leaves
             // errorMessage null.
             int error = jsonObject.optInt("error");

            if (error == 1) {
                errorMessage = "您尚未入住，等待分配房间";
            } else if (error == 2) {
                errorMessage = "该智能房卡已失效！";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Makes the given lock the shared connection's current LockDevice, copying its server id as
     * session key, its MAC and its keyboard and Bluetooth keys, then restarts the scan. Other
     * methods read the current lock through LockControllerManager rather than a field, so this
     * call is what changes which lock the button opens and which card can show an error.
     */
    private void openLock(ILockInfo info) {
        LockDevice device = new LockDevice();
        device.setSessionKey(info.getServerId());
        device.setMac(info.getMacAddress());
        device.setBluetoothPassword("0000fff6-0000-1000-8000-00805f9b34fb");
        device.setKeyboardKey(info.getKeyboardPassword());
        device.setBluetoothKey(info.getBluetoothPassword());
        LockControllerManager.getInstance().getConnection().setDevice(device);
        // State -1 is one of the two states bindItemView draws as a failed card.
        if (lockInfos.size() == 0) {
            LockControllerManager.getInstance().getConnection().getDevice().setState(-1);
        } else {
            startScan();
        }
    }

    /**
     * Cancels a still-alive scan thread first, so switching cards quickly restarts the scan
     * instead of stacking polling threads.
     */
    private void startScan() {
        if (scanThread != null && scanThread.isAlive()) {
            scanThread.requestStop();
        }
        scanThread = new PollingThread(OpenLockActivity.this);
        scanThread.start();
    }

    /**
     * The message reads the keyboard key when the dialog is created, from the current LockDevice,
     * so it shows the key of the most recently selected lock.
     */
    final void showPasswordDialog() {
        DialogFragment f = new PasswordDialogFragment();
        f.show(getFragmentManager(), "message");
    }

    /**
     * Public and static, as the FragmentManager requires of a fragment it may recreate.
     */
    public static class PasswordDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String password = LockControllerManager.getInstance().getConnection().getDevice().getKeyboardKey();
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.open_door_keyboardpassword_tip, password)).setPositiveButton(R.string.open_door_keyboardpassword_close, null).setTitle(R.string.open_door_keyboardpassword_tip_title).setCancelable(true).create();
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }

    /**
     * Builds the card adapter, loads the locks, and either shows the key-failed panel or wires up
     * the cards and selects the first lock.
     */
    private void setupCards() {
        lockInfoAdapter = new LoopAdapter<ILockInfo>() {
            @Override
            protected void bindItemView(int index, View view) {
                // set data to view which at the index
                View contentContainer = view.findViewById(R.id.mContentContainer);
                View errorContainer = view.findViewById(R.id.mErrorContainer);
                errorContainer.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                TextView errorView = (TextView) view.findViewById(R.id.mError);
                TextView roomNameView = (TextView) view.findViewById(R.id.mRoomName);
                TextView roomTypeView = (TextView) view.findViewById(R.id.mRoomType);
                TextView passwordInfoLabel = (TextView) view.findViewById(R.id.mPasswordLabel);
                TextView passwordInfo = (TextView) view.findViewById(R.id.mPasswordInfo);
                ILockInfo info = this.getItem(index);
                // Only the card whose MAC equals the current LockDevice's MAC can show the failure
                // layout; other cards always keep their content.
                if (HexEncoder.isEqual(info.getMacAddress(), LockControllerManager.getInstance().getConnection().getDevice().getMac())) {
                    int state = LockControllerManager.getInstance().getConnection().getDevice().getState();
                    // States 401 and -1 replace the content with the lock-fail message; for every
                    // other state the visibility reset at the top of this method restores the
                    // normal layout.
                    if (state == 401 || state == -1) {
                        contentContainer.setVisibility(View.GONE);
                        errorContainer.setVisibility(View.VISIBLE);
                        errorView.setText(R.string.lock_fail);
                        TextStyleUtil.apply(errorView);
                    }

                }
                BluetoothAccessActivity.log("bindVIew");
                roomNameView.setText(info.getName());
                roomTypeView.setVisibility(TextUtils.isEmpty(info.getRoomType()) ? View.GONE : View.VISIBLE);
                roomTypeView.setText(info.getRoomType());

                // The password label uses the current device's keyboard key, not this card's own
                // info, and shows nothing after the prefix when that key is null.
                String password = LockControllerManager.getInstance().getConnection().getDevice().getKeyboardKey();
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder("开门密码:" + (password == null ? "" : password));
                passwordInfoLabel.setText(stringBuilder);
                TextStyleUtil.apply(passwordInfo);
                passwordInfo.setText(R.string.lock_message);
                passwordInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logClick(v);
                        showPasswordDialog();
                    }
                });
            }
        };
        // Cards are built from a copy of lockInfos; when it is empty one LocalLockInfo placeholder
        // is added, but the adapter is never attached in that branch.
        lockInfos = loadLockInfos();
        List<ILockInfo> items = new ArrayList<>();
        items.addAll(lockInfos);
        if (lockInfos.size() == 0) {
            items.add(new LocalLockInfo());
            errorMessageView.setText(errorMessage);
            showKeyFailedView();
        } else {
            // At most three cards and indicator dots: five locks give count 3 while the adapter
            // still holds all five items.
            int count = Math.min(3, items.size());
            // The first lock becomes the current device straight away, which also starts the first
            // scan.
            openLock(items.get(0));
            cardContainer.setCardCount(count);
            indicatorView.setCount(count);
            lockInfoAdapter.setItems(items);
            cardContainer.setAdapter(lockInfoAdapter);
            cardContainer.setOnSelectListener(new OnIndexChangeListener() {
                @Override
                public void onIndexChanged(int index) {
                    indicatorView.setSelection(index);
                    // size is never zero here because this listener is installed only when
                    // lockInfos is non-empty.
                    int size = lockInfos.size();
                    // map a possibly negative card position onto the lock list
                    if (index < 0) {
                        // Adds the largest multiple of size that fits in an int, making the index
                        // non-negative without overflow while keeping its remainder: size 3, index
                        // -1 gives -1 + 2147483646 = 2147483645, and 2147483645 % 3 = 2, the last
                        // lock.
                        index += (Integer.MAX_VALUE / size) * size;
                    }
                    index = index % size;
                    openLock(lockInfos.get(index));
                }
            });
        }
    }

    /**
     * Stops the circle animation, paints button and circle in the critical colour, disables the
     * button and shrinks its text to 40 dip; resetButtonDelayed re-enables it after 5000 ms.
     */
    protected void showOpenFailed() {
        radioContainer.stopAnimation();
        lockButton.setText(R.string.lock_fail);
        int color = getResources().getColor(R.color.battery_indicator_critical);
        lockButton.setTextColor(color);
        radioContainer.setCircleStartColor(color);
        radioContainer.setCircleEndColor(color);
        lockButton.setEnabled(false);
        lockButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplication(), android.R.anim.fade_in);
        fadeInAnimation.setDuration(1500);

        labelText.setText("开门失败\n您还可以试试密码开门");
        resetButtonDelayed(5000);
    }


    /**
     * Runs the blocking open() off the UI thread, holding a partial wake lock so the CPU keeps
     * running, and measures the elapsed milliseconds around the call for logOpenResult.
     */
    protected void openSync() {
        new Thread() {
            @Override
            public void run() {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lock");
                long begin = System.currentTimeMillis();
                wakeLock.acquire();
                CommandResult result = LockControllerManager.getInstance().getConnection().openSync();
                wakeLock.release();
                final int used = (int) (System.currentTimeMillis() - begin);
                // Success needs status 200 and an odd code: status 200 with code 3 succeeds, code
                // 2 fails, and any other status fails whatever the code.
                final boolean failed = !(result.getStatus() == 200 && result.getCode() % 2 != 0);
                // Logged as 1 for success and 0 for failure, from the worker thread before the UI
                // is updated.
                logOpenResult(failed ? 0 : 1, used);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failed) {
                            showOpenFailed();
                        } else {
                            radioContainer.stopAnimation();
                            lockButton.setText(R.string.lock_ok);
                            int color = getResources().getColor(R.color.battery_indicator_fine);
                            lockButton.setTextColor(color);
                            radioContainer.setCircleStartColor(color);
                            radioContainer.setCircleEndColor(color);
                            labelText.setText("门锁已经打开，您可以开门了");
                            resetButtonDelayed(5000);
                        }

                    }
                });
                LogUtil.e("bs", "openSync used:" + used);
            }
        }.start();

    }

    /**
     * Restores the idle look: the blue text colour (the same value as the circle start colour),
     * the blue gradient, the lock_key label, the enabled state and the 80 dip size. Posted on the
     * button, so the delay counts from this call.
     */
    protected void resetButtonDelayed(int delay) {
        lockButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                lockButton.setTextColor(Color.parseColor("#35a8d2"));
                radioContainer.setCircleStartColor(0xFF35a8d2);
                radioContainer.setCircleEndColor(0xFF94ebfe);
                lockButton.setText(R.string.lock_key);
                lockButton.setEnabled(true);
                lockButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 80);
            }
        }, delay);
    }

    /**
     * A result whose address matches the current LockDevice's MAC stops scanning whether or not an
     * open was requested; a connect follows only when the lock button set openRequested.
     */
    @Override
    protected void onDeviceFound(List<BluetoothDevice> devices, BluetoothDevice lastDevice, int rssi, byte[] scanRecord) {
        super.onDeviceFound(devices, lastDevice, rssi, scanRecord);
        String mac = lastDevice.getAddress();
        if (HexEncoder.isEqual(LockControllerManager.getInstance().getConnection().getDevice().getMac(), mac)) {
            LogUtil.d("bs", "found target bluetooth device,stop scanning");
            stopScan();
            if (openRequested) {
                openRequested = false;
                connectDevice(lastDevice);
            }
        }
    }

    /**
     * connect runs on a new thread for each call, keeping the UI thread free.
     */
    private void connectDevice(final BluetoothDevice device) {
        new Thread() {
            @Override
            public void run() {
                OpenLockActivity.this.connect(device);
            }
        }.start();
    }

    /**
     * The connected flag makes this run once per connection: it enables the button on the UI
     * thread and, if a tap arrived while disconnected, starts openSync.
     */
    @Override
    protected void handleUIWhenDeviceConnected(BluetoothDevice device, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothAccessActivity.log("handleUIWhenDeviceConnected:" + connected);
        if (!connected) {
            super.handleUIWhenDeviceConnected(device, gatt, characteristic);
            connected = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setText("Connected");
                    lockButton.setEnabled(true);
                }
            });
            if (openAfterConnect) {
                openAfterConnect = false;
                OpenLockActivity.this.openSync();
            }
        }


    }

    /**
     * This and the following callbacks only mirror progress into statusText, which initViews
     * hides.
     */
    @Override
    protected void onScanStarted() {
        super.onScanStarted();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText("Scanning...");
            }
        });
    }

    @Override
    protected void onScanFinished() {
        super.onScanFinished();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText("Scann compeleted...");
            }
        });
    }

    @Override
    protected void onDeviceDisconnected(BluetoothDevice device) {
        super.onDeviceDisconnected(device);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText("disconnectd...");
            }
        });
    }

    @Override
    protected void onDeviceConnecting(BluetoothDevice device) {
        super.onDeviceConnecting(device);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText("Connecting...");
            }
        });
    }

    /**
     * Shows the unlock message from the base class as a toast on the UI thread.
     */
    @Override
    public void onUnlockSuccess(final String message) {
        super.onUnlockSuccess(message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Success, unlocked!" + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Disables the lock button; if its label equals open_door the button is clicked, which sends
     * it through the onClick lock path again.
     */
    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText("disconnected...");
                lockButton.setEnabled(false);
                if (lockButton.getText().equals(getString(R.string.open_door))) {
                    lockButton.performClick();
                }
            }
        });
    }


    /**
     * Looks the clicked id up in logCodes and logs only when a code is mapped.
     */
    private void logClick(View v) {
        int id = v.getId();
        String code = logCodes.get(id);
        if (code != null) {
            CtripActionLogUtil.logCode(code);
        }
    }

    private void logTrace(String code, Map<String, Object> params) {
        CtripActionLogUtil.logTrace(code, params);
    }

    /**
     * Colons are stripped from the MAC, e.g. 12:34:56:78:9A:BC becomes 123456789ABC; duration and
     * result are sent as strings.
     */
    private void logOpenResult(final int status, final int elapse) {
        HashMap<String, Object> params = new HashMap<>();
        String mac = LockControllerManager.getInstance().getConnection().getDevice().getMac().replaceAll(":", "");
        params.put("mac", mac);
        params.put("duration", "" + elapse);
        params.put("result", "" + status);
        logTrace("o_lock_open_result", params);
    }

    /**
     * Every click is logged first, then routed by which view was tapped.
     */
    @Override
    public void onClick(View v) {
        logClick(v);
        if (v == lockButton) {//开门
            makeCallView.setVisibility(View.GONE);
            labelText.setText("开门中...");
            // Calls the base enableBluetooth directly because this class's override is empty; the
            // tap does not continue to scanning or opening.
            if (!isBluetoothEnabled()) {//if bluetooth is off
                super.enableBluetooth();
                return;
            }
            // When disconnected, the flags make the scan connect on a match and then open, instead
            // of only locating the lock.
            if (isConnected()) {//if connected with device
                openSync();
            } else {
                connected = false;
                openAfterConnect = true;
                openRequested = true;
                beginScan();
            }

        } else if (openBluetoothView == v) {
            super.enableBluetooth();
        } else if (v == makeCallView || failTipView == v) {
            Intent intent = new Intent(OpenLockActivity.this, HelpActivity.class);
            intent.putExtra("numbers", phoneNumbers);
            intent.setPackage(getPackageName());
            startActivity(intent);
        } else if (v == retryView) {
            startScan();
        }
    }

    @Override
    protected boolean shouldAutoScan() {
        return true;
    }

    /**
     * Connections are started here only from onDeviceFound through connectDevice.
     */
    @Override
    protected boolean shouldAutoConnect() {
        return false;
    }

    /**
     * Registers the Bluetooth state receiver on every resume; onStop unregisters it.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerBluetoothReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws, so any exception here is
        // ignored.
        try {
            unregisterReceiver(bluetoothStateReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the transition to off acts: it shows the key-failed panel and tears down the
     * connection; the other states are ignored.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //Bluetooth on/off broadcast
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    //Bluetooth on
                    case BluetoothAdapter.STATE_ON:
                        break;
                    //Bluetooth turning on
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    //Bluetooth off
                    case BluetoothAdapter.STATE_OFF:
                        showKeyFailedView();
                        disconnect();

                        closeConnection();
                        break;
                    //Bluetooth turning off
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                }
            }
        }
    };

    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);
    }

    /**
     * Shows the Bluetooth-off panel, or key-failed when no locks exist, and drops the current
     * connection.
     */
    protected void resetViews() {
        showBluetoothOffView();
        disconnect();
        closeConnection();
    }

    static class ShowOpenFailedTask implements Runnable {
        final OpenLockActivity activity;

        /**
         * Posted as a task, so the failed-open state is shown on whatever thread runs it.
         */
        public void run() {
            this.activity.showOpenFailed();
        }

        ShowOpenFailedTask(OpenLockActivity openLockActivity) {
            this.activity = openLockActivity;
        }
    }

    static class BluetoothOffReceiver extends BroadcastReceiver {
        final OpenLockActivity activity;

        public void onReceive(Context context, Intent intent) {
            // Only the powered-off state resets the views; a missing extra reads as -1 and is ignored.
            if (BluetoothAdapter.STATE_OFF == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                this.activity.resetViews();
            }
        }

        BluetoothOffReceiver(OpenLockActivity openLockActivity) {
            this.activity = openLockActivity;
        }
    }
}
