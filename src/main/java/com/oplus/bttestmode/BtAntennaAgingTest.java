/*
 * Runs a Bluetooth antenna switching soak test. onResume turns Wi-Fi off; once BLE is off, a
 * background thread calls TestModeUtils.enterTestMode and reports its result through mHandler. The
 * begin button reads the total count and the interval from two fields and, 500 ms later, starts
 * the next unused AsdThread. That thread sends alternating chain 0 and chain 1 commands, sleeping
 * between each, until the count is reached or mStopThread is cleared, then posts
 * MSG_AGING_TEST_END. A partial wake lock is held from the start of a run until that end message
 * is handled. onDestroy stops and joins the threads, quits test mode, turns Bluetooth off if it
 * was off at launch and releases mTestModeUtils.
 */
package com.oplus.bttestmode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class BtAntennaAgingTest extends Activity implements View.OnClickListener {
    private static final String TAG = "BtAntennaAgingTest";

    private Button mButtonTestBegin = null;
    private BluetoothAdapter mAdapter = null;
    /**
     * Adapter state captured in onCreate, before onResume turns BLE off; closeBluetooth disables
     * the adapter on exit only when this was false and the adapter is on by then.
     */
    private boolean mBlueEnabled;
    /**
     * Acquired when a run starts and released when that run's end message is handled.
     */
    private PowerManager.WakeLock mPartialWakeLock;
    private TestModeUtils mTestModeUtils = null;
    private ProgressDialog mProgress = null;
    private EditText mEditText_switch_total_times;
    /**
     * Number of chain switches per run. With the default 57600 and 500 ms intervals, a run sleeps
     * for about 57600 × 0.5 s = 28800 s, or eight hours.
     */
    private int mSwitchTotalTimes = 57600;
    private EditText mEditText_switch_interval;
    /**
     * Milliseconds AsdThread sleeps after each command.
     */
    private int mSwitchIntervals = 500;
    /**
     * Static count of commands sent in the current run; the thread resets it to 0 when it leaves
     * its loop, and processAgingTestEnd resets it again.
     */
    private static int mSwitchTimes = 0;
    /**
     * True means keep running. onDestroy sets it to false and wakes the loop from its sleep, so it
     * stops. Volatile, as the AsdThread reads it.
     */
    private volatile boolean mStopThread = true;
    /** The last thread started by enterTestMode. */
    private Thread mThread;

    // Alternates the antenna chain between 0 and 1 until the total count is reached or the activity is destroyed
    class AsdThread extends Thread {
        @Override
        public void run() {
            // switchChain starts at 0 on each run, so with a total of 4 the commands are 0, 1, 0,
            // 1 and the loop stops when mSwitchTimes reaches 4. mSwitchTotalTimes and
            // mSwitchIntervals are read on every pass, so a later click that parses new values
            // also changes a run already going.
            super.run();
            int switchChain = 0;
            while (mSwitchTimes < mSwitchTotalTimes && mStopThread) {
                if (switchChain == 0) {
                    mTestModeUtils.sendAsdCommand(switchChain);
                    switchChain = 1;
                } else if (switchChain == 1) {
                    mTestModeUtils.sendAsdCommand(switchChain);
                    switchChain = 0;
                }

                try {
                    // An interrupt only cuts this sleep short; the loop goes on until mStopThread
                    // is false or the count is reached, and the end message is posted once it
                    // exits.
                    Thread.sleep(mSwitchIntervals);
                } catch (InterruptedException e) {
                    Utils.logd(TAG, "ThrowsInterruptedException ");

                }
                mSwitchTimes += 1;
            }
            mSwitchTimes = 0;
            Utils.logd(TAG, "processAgingTestStart: End " + mSwitchTimes);
            mHandler.sendEmptyMessage(MSG_AGING_TEST_END);
        }

    }

    /**
     * Static count of AsdThreads started and the index of the next one. A Thread can be started
     * only once, so each run takes a fresh slot, and at most ten runs can start.
     */
    private static int TestCount = 0;
    /**
     * Filled with ten unstarted threads by initThread in onCreate.
     */
    private AsdThread[] thread = new AsdThread[10];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btantennaagingtest);

        mEditText_switch_total_times = (EditText) findViewById(R.id.editText_switch_total_times);
        mEditText_switch_total_times.setText(mSwitchTotalTimes + "");
        // The text was just set from the int, so this parse cannot throw.
        mSwitchTotalTimes =
                Integer.parseInt(mEditText_switch_total_times.getText().toString());

        mEditText_switch_interval = (EditText) findViewById(R.id.editText_switch_interval);
        mEditText_switch_interval.setText(mSwitchIntervals + "");
        mSwitchIntervals =
                Integer.parseInt(mEditText_switch_interval.getText().toString());

        mButtonTestBegin = (Button) findViewById(R.id.button_test_begin);
        mButtonTestBegin.setOnClickListener(this);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Not reference counted, so one release undoes any number of acquires.
        mPartialWakeLock.setReferenceCounted(false);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mBlueEnabled = mAdapter.isEnabled();
        mTestModeUtils = new TestModeUtils(mHandler);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_BLE_STATE_CHANGED);
        // BLE state is watched so that test mode is entered only after the disable request made in
        // openBluetooth has completed.
        registerReceiver(mBroadcastReceiver, filter);

        initThread();
    }

    private void initThread() {
        for (int i = 0; i < 10; i++) {
            thread[i] = new AsdThread();
        }
    }

    @Override
    protected void onResume() {
        Utils.logv(TAG, "onResume");
        super.onResume();
        // Runs on every resume: Wi-Fi must be off before test mode. If turning it off is refused,
        // the screen closes; otherwise openBluetooth starts the path into test mode again.
        if (!closeWifi(BtAntennaAgingTest.this)) {
            Utils.logw(TAG, "Close wifi failed, finish !!!");
            showToast(R.string.wifi_close_fail, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        openBluetooth(BtAntennaAgingTest.this);
    }

    @Override
    protected void onDestroy() {
        Utils.logv(TAG, "onDestroy");
        super.onDestroy();
        // Stops the worker. Its final MSG_AGING_TEST_END is still posted.
        mStopThread = false;
        unregisterReceiver(mBroadcastReceiver);
        // The threads are woken from their sleeps and waited for, so they are done with
        // mTestModeUtils before test mode is left and it is released.
        Utils.interruptAndJoin(mThread);
        Utils.interruptAndJoin(thread);
        if (mProgress != null) {
            mProgress.dismiss();
        }
        // Test mode is quit and Bluetooth handled while mTestModeUtils still exists, since
        // quitTestMode uses it; only then is it released.
        quitTestMode(BtAntennaAgingTest.this);
        closeBluetooth(BtAntennaAgingTest.this);
        mTestModeUtils.destory();
        mTestModeUtils = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_test_begin:
                Utils.logd(TAG, "onClick: test button_test_begin");
                // Empty or non-numeric text starts no run.
                try {
                    mSwitchTotalTimes = Integer
                            .parseInt(mEditText_switch_total_times.getText()
                                    .toString());
                    mSwitchIntervals = Integer
                            .parseInt(mEditText_switch_interval.getText()
                                    .toString());
                } catch (NumberFormatException e) {
                    showToast(R.string.bt_text_input_invalid, Toast.LENGTH_SHORT);
                    break;
                }
                // Both values are stored before the delay; processAgingTestStart decides later
                // whether a new thread actually starts.
                mHandler.sendEmptyMessageDelayed(MSG_AGING_TEST, 500);
                break;
        }
    }

    /**
     * TestCount 0 starts slot 0 at once. From 1 to 9, slot TestCount-1 is checked, and a new slot
     * starts only if that previous run has ended. At 10 or more, only a warning is shown. For
     * example, after two runs TestCount is 2: if thread[1] is alive, the running warning shows;
     * otherwise thread[2] starts and TestCount becomes 3.
     */
    private void processAgingTestStart() {
        Utils.logd(TAG, "processAgingTestStart: start to Aging Test ");
        if (TestCount > 9) {
            Utils.logd(TAG,
                    "processAgingTestStart: testcount > 9,do nothing ");
            showToast(R.string.bt_Antenna_Aging_test_restart_wanning, Toast.LENGTH_SHORT);
        } else if (TestCount > 0) {
            if (thread[TestCount - 1].isAlive()) {
                showToast(R.string.bt_Antenna_Aging_test_running_wanning, Toast.LENGTH_SHORT);
            } else {
                showToast(R.string.bt_Antenna_Aging_test_start, Toast.LENGTH_SHORT);
                TestModeUtils.acquirePartialWakeLock(mPartialWakeLock);
                mProgress = ProgressDialog.show(BtAntennaAgingTest.this,
                        getString(R.string.bt_Antenna_Aging_test_please_wait),
                        getString(R.string.bt_Antenna_Aging_test_ing), false, true);
                thread[TestCount].start();
                TestCount += 1;
            }
        } else {
            showToast(R.string.bt_Antenna_Aging_test_start, Toast.LENGTH_SHORT);
            TestModeUtils.acquirePartialWakeLock(mPartialWakeLock);
            mProgress = ProgressDialog.show(BtAntennaAgingTest.this,
                    getString(R.string.bt_Antenna_Aging_test_please_wait),
                    getString(R.string.bt_Antenna_Aging_test_ing), false, true);
            thread[TestCount].start();
            TestCount += 1;
        }
    }

    /**
     * ans comes from enterTestMode through arg1; 0 counts as success and any other value as
     * failure.
     */
    private void processAgingTestMode(int ans) {
        Utils.logd(TAG, "processAgingTestMode:  ans = " + ans);
        if (0 == ans) {
            showToast(R.string.enterTestModeSucc, Toast.LENGTH_SHORT);
        } else {
            showToast(R.string.enterTestModeFail, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Handles the end message each AsdThread posts, whether its count was reached or the activity
     * was stopping, and releases the wake lock on the main thread.
     */
    private void processAgingTestEnd() {
        Utils.logd(TAG, "processAgingTestEnd:  Aging Test END");
        mSwitchTimes = 0;
        if (mProgress != null) {
            mProgress.dismiss();
        }
        showToast(R.string.bt_Antenna_Aging_test_end, Toast.LENGTH_LONG);
        TestModeUtils.releasePartialWakeLock(mPartialWakeLock);
    }

    /**
     * Returns false and finishes the activity only when the disable request is refused; true means
     * either the request was accepted or test-mode entry has started.
     */
    public boolean openBluetooth(Context context) {
        Utils.logv(TAG, "openBluetooth");
        // Test mode is entered once BLE is fully off (see mBroadcastReceiver)
        if (mAdapter.isLeEnabled()) {
            if (!mAdapter.disable(false)) {
                Utils.logw(TAG, "openBluetooth() failed, finish!!!");
                showToast(R.string.bt_open_fail, Toast.LENGTH_SHORT);
                finish();
                return false;
            }
        } else {
            enterTestMode(context);
        }
        return true;
    }

    /**
     * Returns true when nothing needs doing; otherwise returns what disable() reports.
     */
    public boolean closeBluetooth(Context context) {
        Utils.logv(TAG, "closeBluetooth");
        if (mAdapter == null) {
            Utils.logw(TAG, "closeBluetooth mAdapter == null");
            return true;
        }
        if (!mBlueEnabled && mAdapter.isEnabled()) {
            Utils.logd(TAG, "closeBluetooth() todo: disable()");
            return mAdapter.disable();
        }
        return true;
    }

    /**
     * Returns true when Wi-Fi is already off or no WifiManager is available; otherwise returns the
     * result of the setWifiEnabled(false) request.
     */
    public boolean closeWifi(Context context) {
        Utils.logv(TAG, "closeWifi");
        WifiManager mWifiManager = (WifiManager) getSystemService(
                Context.WIFI_SERVICE);
        if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
            Utils.logw(TAG, "WificloseWifi() todo: setWifiEnabled()");
            showToast(R.string.wifi_close_ing, Toast.LENGTH_SHORT);
            return mWifiManager.setWifiEnabled(false);
        }
        return true;
    }

    /**
     * Returns true at once; the work runs on a new thread stored in mThread so that onDestroy can
     * join it. That thread waits 500 ms, calls TestModeUtils.enterTestMode off the main thread and
     * posts the result as arg1 of MSG_AGING_TEST_MODE.
     */
    public boolean enterTestMode(Context context) {
        Toast toast = Toast.makeText(BtAntennaAgingTest.this,
                R.string.test_mode_entering, Toast.LENGTH_SHORT);
        toast.show();
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int ans = mTestModeUtils.enterTestMode();
                Utils.logd(TAG, "enterTestMode ans: " + ans);
                Message msg = mHandler.obtainMessage(MSG_AGING_TEST_MODE, ans, -1);
                mHandler.sendMessage(msg);
            }
        };
        mThread = new Thread(null, mRunnable);
        mThread.start();
        return true;
    }

    /**
     * Runs synchronously on the caller's thread, here the main thread during onDestroy; it returns
     * true only when TestModeUtils reports 0.
     */
    public boolean quitTestMode(Context context) {
        showToast(R.string.test_mode_exiting, Toast.LENGTH_SHORT);
        int ans = mTestModeUtils.quitTestMode();
        Utils.logd(TAG, "quitTestMode ans: " + ans);
        return (ans == 0);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Utils.logv(TAG, "action = " + action);
            if (action.equals(BluetoothAdapter.ACTION_BLE_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                Utils.logd(TAG, "ACTION_STATE_CHANGED state: " + state);
                // Only STATE_OFF acts. Each BLE off transition while the activity is registered,
                // not only the one openBluetooth asked for, starts another enterTestMode thread.
                if (BluetoothAdapter.STATE_OFF == state) {
                    enterTestMode(context);
                }
            }
        }
    };
    /**
     * The begin click posts MSG_AGING_TEST, each AsdThread posts MSG_AGING_TEST_END, and the
     * enterTestMode thread posts MSG_AGING_TEST_MODE with its result in arg1.
     */
    private static final int MSG_AGING_TEST = 50;
    private static final int MSG_AGING_TEST_END = 60;
    private static final int MSG_AGING_TEST_MODE = 70;

    /**
     * Created with no explicit Looper during activity construction, so it is bound to the main
     * thread; messages posted from the worker threads are handled there, where dialogs and toasts
     * are used.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Utils.logd(TAG, "handleMessage msg: " + msg.what);
            switch (msg.what) {
                case MSG_AGING_TEST:
                    processAgingTestStart();
                    break;
                case MSG_AGING_TEST_END:
                    processAgingTestEnd();
                    break;
                case MSG_AGING_TEST_MODE:
                    processAgingTestMode(msg.arg1);
                    break;
                default:
                    Utils.logd(TAG, "handleMessage msg: NOT support!!!");
                    break;
            }
        }
    };

    private void showToast(int resId, int duration) {
        Toast toast = Toast.makeText(BtAntennaAgingTest.this, resId, duration);
        toast.show();
    }
}
