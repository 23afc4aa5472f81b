/*
 * Runs a Bluetooth antenna aging test while keeping the adapter off: each valid press of the begin
 * button posts a start message that the main-thread handler runs 500 ms later. A run starts the
 * next of ten prebuilt AsdThread workers. For the entered number of switches, that worker
 * alternates sendAsdCommand between chain 0 and 1, sends a TX-only burst, sleeps the entered
 * interval and quits test mode. The main thread takes the wake lock and shows the progress dialog
 * at start, and gives both back when the worker posts MSG_Test_END. onDestroy clears mStopThread
 * and waits for the worker before releasing mTestModeUtils.
 */
package com.oplus.bttestmode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class BtAntennaAgingTestNonSig extends Activity implements View.OnClickListener {
    private static final String TAG = "BtAntennaAgingTest";

    private Button mButtonTestBegin = null;

    private BluetoothAdapter mAdapter = null;

    private TestModeUtils mTestModeUtils = null;

    private ProgressDialog mProgress = null;

    /**
     * Count of switches done in the current run. It is static, so all instances of this class
     * share it; the worker increments it, and both the worker and processAgingTestEnd reset it to
     * zero.
     */
    private static int mSwitchTimes = 0;

    /**
     * Number of runs started, which is also the index of the next entry in thread to start. It is
     * static, so it outlives one instance of the activity; once it passes 9, processAgingTestStart
     * starts no more runs.
     */
    private static int TestCount = 0;

    /**
     * Default switch count, shown in its edit box and replaced by the parsed text on each click.
     * With the default interval, 115200 passes × 1500 ms of sleep is 172,800 s, about 48 hours per
     * run.
     */
    private int mSwitchTotalTimes = 115200;

    /**
     * Sleep in milliseconds after each burst, before test mode is quit.
     */
    private int mSwitchIntervals = 1500;

    /**
     * Fixed arguments for sendTxOnlyBurstCmd, passed in this order: hopping flag, channel, power,
     * pattern and test type.
     */
    private static final int ENABLEHOPPING = 0;

    private static final int CURRENTCHANNEL = 0x27;

    private static final int CURRENTPOWER = 0xb;

    private static final int CURRENTPATTERN = 4;

    private static final int CURRENTTESTTYPE = 15;

    /**
     * True means keep looping. onDestroy sets it false, and the loop then stops sending commands.
     * Volatile, as the AsdThread reads it.
     */
    private volatile boolean mStopThread = true;

    private EditText mEditText_switch_total_times;

    private EditText mEditText_switch_interval;

    private PowerManager.WakeLock mPartialWakeLock;

    private boolean mBlueEnabled;

    /**
     * Ten workers are made up front because a Thread can be started only once; each run uses the
     * next unstarted entry, and the TestCount > 9 check stops runs after ten.
     */
    private AsdThread[] thread = new AsdThread[10];

    class AsdThread extends Thread {
        public void run() {
            super.run();
            // chain flips on every pass, so successive passes send 0, 1, 0, 1 and so on.
            int chain = 0;
            // Ends after mSwitchTotalTimes passes, or at the next check once mStopThread turns
            // false; a total of zero or less runs no pass at all.
            while (mSwitchTimes < mSwitchTotalTimes && mStopThread) {
                if (chain == 0 && mStopThread) {
                    mTestModeUtils.sendAsdCommand(chain);
                    chain = 1;
                } else if (chain == 1 && mStopThread) {
                    mTestModeUtils.sendAsdCommand(chain);
                    chain = 0;
                }
                // Each step rechecks mStopThread, so once onDestroy clears it no further command
                // reaches mTestModeUtils, which onDestroy releases only after the join.
                if (mStopThread)
                    mTestModeUtils.sendTxOnlyBurstCmd(ENABLEHOPPING,
                            CURRENTCHANNEL, CURRENTPOWER, CURRENTPATTERN,
                            CURRENTTESTTYPE);
                try {
                    Thread.sleep(mSwitchIntervals);
                } catch (InterruptedException e) {
                    // An interrupt, as sent by onDestroy, only cuts the sleep short; the flag
                    // checks that follow decide whether the pass goes on.
                    Utils.logd(TAG, "ThrowsInterruptedException ");
                }
                if (mStopThread)
                    mTestModeUtils.quitTestMode();
                // Counted even on a stopped pass; the loop test then ends the run.
                mSwitchTimes++;
                Utils.logd(TAG, "mStopThread: " + mStopThread);
            }
            mSwitchTimes = 0;
            Utils.logd(TAG, "processAgingTestStart: End " + mSwitchTimes);
            // MSG_Test_END runs processAgingTestEnd on the main thread. It is sent whether the
            // loop finished or was stopped.
            mHandler.sendEmptyMessage(Utils.MSG_Test_END);
        }
    }

    /**
     * Turns the adapter off whenever a BLE state change reports STATE_ON, so Bluetooth stays off
     * from onCreate, which registers this receiver, to onDestroy, which unregisters it.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_BLE_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                Utils.logd(TAG, "ACTION_STATE_CHANGED state: " + state);
                if (BluetoothAdapter.STATE_ON == state) {
                    mAdapter.disable();
                }
            }
        }
    };

    /**
     * MSG_Start_Test starts a run and MSG_Test_END ends one. Both run on the main thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Utils.logd(TAG, "handleMessage msg: " + msg.what);
            switch (msg.what) {
            case Utils.MSG_Start_Test:
                processAgingTestStart();
                break;
            case Utils.MSG_Test_END:
                processAgingTestEnd();
                break;
            default:
                Utils.logd(TAG, "handleMessage msg: NOT support!!!");
                break;
            }
        }
    };

    /**
     * The edit boxes are filled with the defaults and parsed back, so the fields hold those
     * defaults until a click parses new text. mBlueEnabled records whether Bluetooth was on at
     * creation, for use by closeBluetooth.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btantennaagingtest);
        mEditText_switch_total_times = (EditText) findViewById(R.id.editText_switch_total_times);
        mEditText_switch_total_times.setText(mSwitchTotalTimes + "");
        mSwitchTotalTimes = Integer.parseInt(mEditText_switch_total_times
                .getText().toString());
        mEditText_switch_interval = (EditText) findViewById(R.id.editText_switch_interval);
        mEditText_switch_interval.setText(mSwitchIntervals + "");
        mSwitchIntervals = Integer.parseInt(mEditText_switch_interval.getText()
                .toString());
        mButtonTestBegin = (Button) findViewById(R.id.button_test_begin);
        mButtonTestBegin.setOnClickListener(this);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Not reference counted, so one release frees the lock however many times it was acquired.
        mPartialWakeLock.setReferenceCounted(false);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mBlueEnabled = mAdapter.isEnabled();
        mTestModeUtils = new TestModeUtils(mHandler);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_BLE_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver, intentFilter);
        initThread();
    }

    private void initThread() {
        for (int i = 0; i < 10; i++) {
            thread[i] = new AsdThread();
        }
    }

    /**
     * Turns an enabled adapter off each time the screen comes back, as the receiver does on state
     * changes.
     */
    protected void onResume() {
        Utils.logv(TAG, "onResume");
        super.onResume();
        if (mAdapter != null && mAdapter.isEnabled())
            mAdapter.disable();
    }

    protected void onDestroy() {
        Utils.logv(TAG, "onDestroy");
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        closeBluetooth(this);
        mStopThread = false;
        // The running AsdThread is woken from its sleep and waited for, so it is done with
        // mTestModeUtils before that is released.
        Utils.interruptAndJoin(thread);
        if (mProgress != null) {
            mProgress.dismiss();
        }
        mTestModeUtils.destory();
        mTestModeUtils = null;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_test_begin:
            Utils.logd(TAG, "onClick: test button_test_begin");
            // Empty or non-numeric text starts no run.
            try {
                mSwitchTotalTimes = Integer.parseInt(mEditText_switch_total_times
                        .getText().toString());
                mSwitchIntervals = Integer.parseInt(mEditText_switch_interval
                        .getText().toString());
            } catch (NumberFormatException e) {
                showToast(R.string.bt_text_input_invalid, Toast.LENGTH_SHORT);
                break;
            }
            // Each valid click posts its own message, so a click during a run only brings up the
            // running warning, while a click after the run ends starts the next worker.
            mHandler.sendEmptyMessageDelayed(Utils.MSG_Start_Test, 500);
            break;
        default:
            break;
        }
    }

    /**
     * Chooses by TestCount. Past 9, it only warns. If the previous worker is still alive, it also
     * only warns. Otherwise it takes the wake lock, shows a cancelable, non-indeterminate progress
     * dialog and starts thread[TestCount]. Example: after two runs TestCount is 2, so thread[1] is
     * checked and thread[2] is started.
     */
    private void processAgingTestStart() {
        Utils.logd(TAG, "processAgingTestStart: start to Aging Test ");
        if (TestCount > 9) {
            Utils.logd(TAG, "processAgingTestStart: testcount > 9,do nothing ");
            showToast(R.string.bt_Antenna_Aging_test_restart_wanning,
                    Toast.LENGTH_SHORT);
        } else if (TestCount > 0) {
            if (thread[TestCount - 1].isAlive()) {
                showToast(R.string.bt_Antenna_Aging_test_running_wanning,
                        Toast.LENGTH_SHORT);
            } else {
                showToast(R.string.bt_Antenna_Aging_test_start,
                        Toast.LENGTH_SHORT);
                TestModeUtils.acquirePartialWakeLock(mPartialWakeLock);
                mProgress = ProgressDialog
                        .show(BtAntennaAgingTestNonSig.this,
                                getString(R.string.bt_Antenna_Aging_test_please_wait),
                                getString(R.string.bt_Antenna_Aging_test_ing),
                                false, true);
                thread[TestCount].start();
                ++TestCount;
            }
        } else {
            showToast(R.string.bt_Antenna_Aging_test_start, Toast.LENGTH_SHORT);
            TestModeUtils.acquirePartialWakeLock(mPartialWakeLock);
            mProgress = ProgressDialog.show(BtAntennaAgingTestNonSig.this,
                    getString(R.string.bt_Antenna_Aging_test_please_wait),
                    getString(R.string.bt_Antenna_Aging_test_ing), false, true);
            thread[TestCount].start();
            ++TestCount;
        }
    }

    /**
     * Runs on the main thread after MSG_Test_END, both when a run completes and when onDestroy
     * stops it.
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
     * Disables Bluetooth only if it was off when onCreate ran and is on now, and then returns the
     * result of disable(); in every other case it leaves the adapter as it is and returns true.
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

    private void showToast(int resId, int duration) {
        Toast.makeText(BtAntennaAgingTestNonSig.this, resId, duration).show();
    }
}
