/*
 * Drives a BLE radio test screen. Each button click disables every button and schedules a delayed
 * message on mHandler. When that message runs, the handler reads the 2M checkbox and passes the
 * message code to TestModeUtils.sendTestCommand. Replies come back through the same handler:
 * MSG_ReceivedData shows its object's text, and MSG_CMD_SUCESS re-enables the buttons and shows a
 * result string chosen by the command code in arg1. A BLE state receiver keeps Bluetooth off, and
 * onResume turns an enabled adapter off behind a progress dialog. onDestroy unregisters the
 * receiver and releases mTestModeUtils.
 */
package com.oplus.bttestmode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class BleTestMode  extends Activity  implements View.OnClickListener {
    private static final String TAG = "BleTestMode";

    /**
     * Shown by onResume while the adapter turns off and dismissed by the receiver on STATE_OFF; it
     * stays null when the adapter was already off on resume, hence the null check there.
     */
    private ProgressDialog mProgress   = null;
    /**
     * Built in onCreate around mHandler and set to null in onDestroy; the handler checks it before
     * any command is sent.
     */
    private TestModeUtils mTestModeUtils = null;
    private BluetoothAdapter mAdapter = null;


    private Button mButtonTransmitter2402 = null;
    private Button mButtonTransmitter2440 = null;
    private Button mButtonTransmitter2480 = null;

    private Button mButtonReceiver2402 = null;
    private Button mButtonReceiver2440 = null;
    private Button mButtonReceiver2480 = null;

    private Button mButtonTestEnd = null;

    private CheckBox mCheckBoxEnable2M = null;

    private TextView mTextTestResult = null;
    private TextView mTextReceivedResult = null;

    /**
     * Refreshed from the checkbox each time the handler runs, so the box state when the delayed
     * message runs, not at click time, goes with the command.
     */
    private boolean mEnable2M = false;
    /**
     * Milliseconds between a click and its command reaching the handler; with 500, a click at time
     * 0 reaches sendTestCommand at about 500 ms.
     */
    private int mSendBleTestCmdDelay = 500;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.logv(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bletestmode);
        initView();
        // Nothing in this class posts MSG_CMD_SUCESS or MSG_ReceivedData, so those reach mHandler
        // from a holder of it such as this TestModeUtils.
        mTestModeUtils = new TestModeUtils(mHandler);
        // getDefaultAdapter returns null on a device without Bluetooth, which onResume checks
        // before touching the adapter.
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_BLE_STATE_CHANGED);
        // Registered here and unregistered in onDestroy, so BLE state changes are followed for the
        // whole life of the activity.
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onResume() {
        Utils.logv(TAG, "onResume");
        super.onResume();
        // The BLE test commands need Bluetooth turned off first
        if (mAdapter != null) {
            if (mAdapter.isEnabled()) {
                // The buttons stay disabled until the receiver sees STATE_OFF; if the adapter is
                // already off, they keep whatever state they had.
                enableAllButton(false);
                mAdapter.disable();
                // Not indeterminate and cancelable by the user; the receiver dismisses it when
                // STATE_OFF arrives.
                mProgress = ProgressDialog.show(this, getString(R.string.please_wait),
                        getString(R.string.bt_close_ing), false, true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Utils.logv(TAG, "onDestroy");
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        mTestModeUtils.destory();
        mTestModeUtils = null;
    }

    /**
     * Looks up the checkbox, the seven buttons and the two result views, and makes this activity
     * the click listener of every button; it must run after setContentView, or findViewById finds
     * nothing.
     */
    private void initView() {
        mCheckBoxEnable2M = (CheckBox) findViewById(R.id.checkboxs_enable_2m_Transmitter);

        mButtonTransmitter2402 = (Button) findViewById(R.id.button_Transmitter_2402);
        mButtonTransmitter2402.setOnClickListener(this);

        mButtonTransmitter2440 = (Button) findViewById(R.id.button_Transmitter_2440);
        mButtonTransmitter2440.setOnClickListener(this);

        mButtonTransmitter2480 = (Button) findViewById(R.id.button_Transmitter_2480);
        mButtonTransmitter2480.setOnClickListener(this);

        mButtonReceiver2402 = (Button) findViewById(R.id.button_Receiver_2402);
        mButtonReceiver2402.setOnClickListener(this);

        mButtonReceiver2440 = (Button) findViewById(R.id.button_Receiver_2440);
        mButtonReceiver2440.setOnClickListener(this);

        mButtonReceiver2480 = (Button) findViewById(R.id.button_Receiver_2480);
        mButtonReceiver2480.setOnClickListener(this);

        mButtonTestEnd = (Button) findViewById(R.id.button_Test_End);
        mButtonTestEnd.setOnClickListener(this);

        mTextTestResult = (TextView) findViewById(R.id.text_Test_Result);
        mTextReceivedResult = (TextView) findViewById(R.id.text_Received_Result);
    }

    /**
     * Switches all seven buttons together but leaves the checkbox alone, so the 2M choice can
     * still change while a command is pending and is read when the delayed message runs.
     */
    public void enableAllButton(boolean value) {
        mButtonTransmitter2402.setEnabled(value);
        mButtonTransmitter2440.setEnabled(value);
        mButtonTransmitter2480.setEnabled(value);
        mButtonReceiver2402.setEnabled(value);
        mButtonReceiver2440.setEnabled(value);
        mButtonReceiver2480.setEnabled(value);
        mButtonTestEnd.setEnabled(value);
    }

    private void showToast(int resId, int duration) {
        Toast toast = Toast.makeText(BleTestMode.this, resId, duration);
        toast.show();
    }

    /**
     * Every click first disables all buttons and shows the wait text; only a MSG_CMD_SUCESS reply
     * or a STATE_OFF broadcast enables them again. Each case posts its own message code after
     * mSendBleTestCmdDelay and turns the clicked button's text blue; nothing in this class resets
     * those colours, so each button used stays blue.
     */
    @Override
    public void onClick(View v) {
        enableAllButton(false);
        mTextTestResult.setText(R.string.please_wait);
        switch (v.getId()) {
            case R.id.button_Transmitter_2402:
                Utils.logd(TAG, "onClick: transmitter test 2402");
                mHandler.sendEmptyMessageDelayed(MSG_TRANSMITTER_2402, mSendBleTestCmdDelay);
                mButtonTransmitter2402.setTextColor(Color.BLUE);
                break;

            case R.id.button_Transmitter_2440:
                Utils.logd(TAG, "onClick: transmitter test 2440");
                mHandler.sendEmptyMessageDelayed(MSG_TRANSMITTER_2440, mSendBleTestCmdDelay);
                mButtonTransmitter2440.setTextColor(Color.BLUE);
                break;

            case R.id.button_Transmitter_2480:
                Utils.logd(TAG, "onClick: transmitter test 2480");
                mHandler.sendEmptyMessageDelayed(MSG_TRANSMITTER_2480, mSendBleTestCmdDelay);
                mButtonTransmitter2480.setTextColor(Color.BLUE);
                break;

            case R.id.button_Receiver_2402:
                Utils.logd(TAG, "onClick: receiver test 2402");
                mHandler.sendEmptyMessageDelayed(MSG_RECEIVER_2402, mSendBleTestCmdDelay);
                mButtonReceiver2402.setTextColor(Color.BLUE);
                break;

            case R.id.button_Receiver_2440:
                Utils.logd(TAG, "onClick: receiver test 2440");
                mHandler.sendEmptyMessageDelayed(MSG_RECEIVER_2440, mSendBleTestCmdDelay);
                mButtonReceiver2440.setTextColor(Color.BLUE);
                break;

            case R.id.button_Receiver_2480:
                Utils.logd(TAG, "onClick: receiver test 2480");
                mHandler.sendEmptyMessageDelayed(MSG_RECEIVER_2480, mSendBleTestCmdDelay);
                mButtonReceiver2480.setTextColor(Color.BLUE);
                break;

            case R.id.button_Test_End:
                Utils.logd(TAG, "onClick: test end");
                mHandler.sendEmptyMessageDelayed(MSG_TEST_END, mSendBleTestCmdDelay);
                mButtonTestEnd.setTextColor(Color.BLUE);
                break;

            default:
                break;
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_BLE_STATE_CHANGED)) {
                // A missing extra falls back to ERROR, which matches neither branch, so such a
                // broadcast changes nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Utils.logd(TAG, "ACTION_STATE_CHANGED state: " + state);
                if (BluetoothAdapter.STATE_OFF == state) {
                    enableAllButton(true);
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    // A single space replaces the previous status text once Bluetooth is off.
                    mTextTestResult.setText(" ");
                } else if (BluetoothAdapter.STATE_ON == state) {
                    // If BLE comes on while this screen is open, the buttons are locked and the
                    // adapter is told to turn off again; the STATE_OFF that follows enables them.
                    enableAllButton(false);
                    mAdapter.disable();
                    mTextTestResult.setText(R.string.bt_should_be_close);
                }
            }
        }
    };

    /**
     * These codes serve as the command ids passed to sendTestCommand and are matched again in arg1
     * of MSG_CMD_SUCESS, so each must stay distinct from the others and from 3000, 4000 and 5000.
     */
    private static final int MSG_TRANSMITTER_2402 =  12402;
    private static final int MSG_TRANSMITTER_2440 =  12440;
    private static final int MSG_TRANSMITTER_2480 =  12480;

    private static final int MSG_RECEIVER_2402 =  22402;
    private static final int MSG_RECEIVER_2440 =  22440;
    private static final int MSG_RECEIVER_2480 =  22480;

    private static final int MSG_TEST_END =  3000;

    /**
     * Reply codes: mHandler handles them, but nothing in this class posts them.
     */
    private static final int MSG_CMD_SUCESS = 5000;
    private static final int MSG_ReceivedData = 4000;

    /**
     * Created with no explicit Looper while the activity is being constructed, so it is bound to
     * the main thread; the delayed clicks and the replies both run there, where the views are
     * touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops the commands still delayed when onDestroy released mTestModeUtils.
            if (null == mTestModeUtils) {
                Utils.logd(TAG, "handleMessage()  mTestModeUtils is null");
                return;
            }
            // Read on every message, replies included, just before the switch.
            mEnable2M = mCheckBoxEnable2M.isChecked();
            Utils.logd(TAG, "handleMessage msg: " + msg.what + " mEnabel2M: " + mEnable2M);
            switch (msg.what) {
                case MSG_TRANSMITTER_2402:
                    mTestModeUtils.sendTestCommand(MSG_TRANSMITTER_2402, mEnable2M);
                    break;
                case MSG_TRANSMITTER_2440:
                    mTestModeUtils.sendTestCommand(MSG_TRANSMITTER_2440, mEnable2M);
                    break;
                case MSG_TRANSMITTER_2480:
                    mTestModeUtils.sendTestCommand(MSG_TRANSMITTER_2480, mEnable2M);
                    break;

                case MSG_RECEIVER_2402:
                    mTestModeUtils.sendTestCommand(MSG_RECEIVER_2402, mEnable2M);
                    break;
                case MSG_RECEIVER_2440:
                    mTestModeUtils.sendTestCommand(MSG_RECEIVER_2440, mEnable2M);
                    break;
                case MSG_RECEIVER_2480:
                    mTestModeUtils.sendTestCommand(MSG_RECEIVER_2480, mEnable2M);
                    break;

                case MSG_TEST_END:
                    mTestModeUtils.sendTestCommand(MSG_TEST_END, mEnable2M);
                    break;

                case MSG_ReceivedData:
                    Utils.logd(TAG, "MSG_ReceivedData value: " + msg.obj);
                    // msg.obj must be non-null, as toString is called on it.
                    mTextReceivedResult.setText(msg.obj.toString());
                    break;

                case MSG_CMD_SUCESS:
                    Utils.logd(TAG, "MSG_SEND_CMD_SUCESS, command: " + msg.arg1);
                    // Clears the received-data view, re-enables all buttons and picks the success
                    // string by arg1. An arg1 outside the seven command codes still enables the
                    // buttons but leaves the result text unchanged.
                    mTextReceivedResult.setText(" ");
                    enableAllButton(true);
                    switch (msg.arg1) {
                        case MSG_TRANSMITTER_2402:
                            mTextTestResult.setText(R.string.transmitter_2402_succ);
                            break;
                        case MSG_TRANSMITTER_2440:
                            mTextTestResult.setText(R.string.transmitter_2440_succ);
                            break;
                        case MSG_TRANSMITTER_2480:
                            mTextTestResult.setText(R.string.transmitter_2480_succ);
                            break;
                        case MSG_RECEIVER_2402:
                            mTextTestResult.setText(R.string.receiver_2402_succ);
                            break;
                        case MSG_RECEIVER_2440:
                            mTextTestResult.setText(R.string.receiver_2440_succ);
                            break;
                        case MSG_RECEIVER_2480:
                            mTextTestResult.setText(R.string.receiver_2480_succ);
                            break;
                        case MSG_TEST_END:
                            mTextTestResult.setText(R.string.test_end);
                            break;
                        default:
                            Utils.logw(TAG, "MSG_SEND_CMD_SUCESS, command NOT support!");
                            break;
                    }
                    break;

                default:
                    Utils.logd(TAG, "handleMessage msg: NOT support!!!");
                    break;
            }
        }
    };
}
