/*
 * Runs a Bluetooth dual-transmit test screen: it keeps the adapter switched off, collects power,
 * pattern, test type, channel and hopping settings from the UI, and drives a timed chain of
 * TestModeUtils commands through a Handler. Begin queues HCI reset, dual-TX, RX burst config and
 * an RX-only burst at 0, 1500, 2000 and 2500 ms. Continue queues burst stats, reset, dual-TX and a
 * TX-only burst at 0, 500, 1000 and 1500 ms. End drops any queued steps and quits test mode.
 * Spinner listeners write the selection fields, and the handler reads them only when a burst step
 * actually runs.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class BtDualTx extends Activity implements View.OnClickListener {
    private static final String TAG = "BtDualTx";
    /**
     * Message codes, one per test step; handleMessage maps each code to a single TestModeUtils
     * call or burst helper.
     */
    private static final int MSG_HCI_RESET = 0;
    private static final int MSG_RX_BURST_CONFIG = 1;
    private static final int MSG_RX_BURST_TEST = 2;
    private static final int MSG_RX_BURST_STATS = 3;
    private static final int MSG_TX_BURST_TEST = 4;
    private static final int MSG_DUAL_TX_CMD = 5;
    /**
     * Both delays are in milliseconds, as sendMessageDelayed takes them. Begin waits 1500 ms after
     * the reset before the dual-TX command, and each later step follows 500 ms after the one
     * before.
     */
    private static final int DELAY_AFTER_FIRST_INIT = 1500;
    private static final int DELAY_BETWEENT_CMDS = 500;
    private EditText mEditTextChannel;
    Spinner mSpinnerPattern;
    Spinner mSpinnerPower,mSpinnerTestType;
    private ProgressDialog mProgress = null;
    private TestModeUtils mTestModeUtils = null;
    private BluetoothAdapter mAdapter = null;
    private Button mButtonTestBegin = null;
    private Button mButtonTestContinue = null;
    private Button mButtonTestEnd = null;
    private CheckBox mCheckBoxEnableHopping = null;
    private TextView mTextTestResult = null;
    private TextView mTextReceivedResult = null;
    /**
     * Power, pattern and test type hold spinner positions, not raw values. initView uses them as
     * the initial selections, and the listeners overwrite them.
     */
    private int mCurrentPower = 9;
    private int mCurrentPattern = 4;
    private int mCurrentTestType = 4;
    /**
     * Maps a test-type spinner position to the value sent in burst commands. For example, position
     * 4 (the default) sends 4 and position 5 sends 10. The array has 27 entries, so any larger
     * position would throw ArrayIndexOutOfBoundsException at lookup.
     */
    private static  int[] mTransmitType = {0, 1, 2, 3,4,10,11,14,15,9,36,42,46,40,43,47,5,6,7,8,23,28,29,54,60,55,61};
    /**
     * Channel must stay in 0..79; both burst helpers fall back to 39 when the field holds anything
     * else.
     */
    private int mCurrentChannel = 39;
    /**
     * Set to 1 when the hopping box is checked and 0 otherwise; it is the first argument of both
     * burst commands.
     */
    private int mEnableHopping = 0;

    private boolean mCheckHopping = false;
    /**
     * Keeps Bluetooth off during the test. A BLE ON state disables the adapter again and shows a
     * warning. OFF dismisses the progress dialog opened in onResume and blanks the result text.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_BLE_STATE_CHANGED)) {
                // The ERROR default matches neither branch, so an intent without a state is only
                // logged.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Utils.logd(TAG, "ACTION_STATE_CHANGED state: " + state);
                if (BluetoothAdapter.STATE_OFF == state) {
                    if (mProgress != null) mProgress.dismiss();
                    mTextTestResult.setText(" ");
                } else if (BluetoothAdapter.STATE_ON == state) {
                    mAdapter.disable();
                    mTextTestResult.setText(R.string.bt_should_be_close);
                }

            }
        }
    };
    //Handler to process messages
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Utils.logd(TAG, "handleMessage msg: " + msg.what);
            // mTestModeUtils is nulled in onDestroy, so steps that are still queued after that
            // point are dropped here.
            if (mTestModeUtils == null) {
                Utils.logd(TAG, "handleMessage()  mTestModeUtils is null");
                return;
            }
            switch (msg.what) {
                case MSG_HCI_RESET:
                    mTestModeUtils.sendHciResetCmd();
                    break;
                case MSG_RX_BURST_CONFIG:
                    mTestModeUtils.sendRxBurstConfigCmd(0);
                    break;
                case MSG_RX_BURST_TEST:
                    processRxOnlyBurstTestMsg();
                    break;
                case MSG_RX_BURST_STATS:
                    mTestModeUtils.sendRxBurstStatsCmd();
                    break;
                case MSG_TX_BURST_TEST:
                    processTxOnlyBurstTestMsg();
                    break;
                case MSG_DUAL_TX_CMD:
                    mTestModeUtils.sendDualTxCmd();
                    break;
                default:
                    Utils.logd(TAG, "handleMessage msg: NOT support!!!");
                    break;
            }
        }
    };
    /**
     * One adapter field is reused for all three spinners; after initView it holds the test-type
     * adapter.
     */
    ArrayAdapter<CharSequence> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.logv(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btdualtx);
        initView();
        // Created after initView so that any burst step can find its views, and it is handed this
        // activity's handler.
        mTestModeUtils = new TestModeUtils(mHandler);
        // Paired with setAntennaParameters(false, -1) in onDestroy.
        Utils.setAntennaParameters(true, Utils.DUAL_CHAIN);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_BLE_STATE_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onResume() {
        Utils.logv(TAG, "onResume()");
        super.onResume();
        // Checked on every resume. The dialog is determinate and cancelable, and the receiver
        // dismisses it once the STATE_OFF broadcast arrives.
        if (mAdapter != null && mAdapter.isEnabled()) {
            mAdapter.disable();
            mProgress = ProgressDialog.show(this,
                    getString(R.string.please_wait), getString(R.string.bt_close_ing),
                    false, true);
        }
    }

    @Override
    protected void onDestroy() {
        Utils.logv(TAG, "onDestroy()");
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        Utils.setAntennaParameters(false, -1);
        // Nulling after destory makes handleMessage ignore any steps still pending.
        mTestModeUtils.destory();
        mTestModeUtils = null;
    }

    private void initView() {
        mCheckBoxEnableHopping = (CheckBox) findViewById(R.id.checkboxs_enable_hopping);

        mSpinnerPower = (Spinner) findViewById(R.id.spinner_id_power);

        adapter = ArrayAdapter.createFromResource(this, R.array.tx_only_burst_power, R.layout.spinner_item_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPower.setAdapter(adapter);
        // The selection index comes from the default field, so position 9 must exist in the power
        // array.
        mSpinnerPower.setSelection(mCurrentPower);
        mSpinnerPower.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utils.logv(TAG, "mSpinnerPower onItemSelected position = " + position);
                mCurrentPower = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSpinnerPattern = (Spinner) findViewById(R.id.spinner_id_pattern);
        adapter = ArrayAdapter.createFromResource(this, R.array.tx_only_burst_pattern, R.layout.spinner_item_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPattern.setAdapter(adapter);
        mSpinnerPattern.setSelection(mCurrentPattern);
        mSpinnerPattern.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utils.logv(TAG, "mSpinnerPattern onItemSelected position = " + position);
                mCurrentPattern = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerTestType = (Spinner) findViewById(R.id.spinner_id_test_type);
        adapter = ArrayAdapter.createFromResource(this, R.array.tx_only_burst_type, R.layout.spinner_item_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerTestType.setAdapter(adapter);
        mSpinnerTestType.setSelection(mCurrentTestType);
        mSpinnerTestType.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utils.logv(TAG, "mSpinnerTestType onItemSelected position = " + position);
                mCurrentTestType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Writing the default into the field and parsing it back leaves mCurrentChannel at 39. The
        // burst helpers re-read the field later, so user edits take effect.
        mEditTextChannel = (EditText) findViewById(R.id.editText_channel);
        mEditTextChannel.setText("" + mCurrentChannel);
        mCurrentChannel = Integer.parseInt(mEditTextChannel.getText().toString());

        mButtonTestBegin = (Button) findViewById(R.id.button_test_begin);
        mButtonTestBegin.setOnClickListener(this);

        mButtonTestContinue = (Button) findViewById(R.id.button_test_continue);
        mButtonTestContinue.setOnClickListener(this);

        mButtonTestEnd = (Button) findViewById(R.id.button_test_end);
        mButtonTestEnd.setOnClickListener(this);

        mTextTestResult = (TextView) findViewById(R.id.text_Test_Result);
        mTextReceivedResult = (TextView) findViewById(R.id.text_Received_Result);
    }

    private void showToast(int resId, int duration) {
        Toast.makeText(this, resId, duration).show();
    }

    private void processDualTxTestBegin() {
        // The four steps run at 0, 1500, 2000 and 2500 ms. Pressing Begin twice queues a second
        // set on top of the first.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_HCI_RESET), 0);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DUAL_TX_CMD), DELAY_AFTER_FIRST_INIT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RX_BURST_CONFIG), DELAY_AFTER_FIRST_INIT+DELAY_BETWEENT_CMDS);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RX_BURST_TEST), DELAY_AFTER_FIRST_INIT+DELAY_BETWEENT_CMDS*2);
    }

    private void processDualTxTestContinue() {
        // The stats request comes first, before the reset, and the TX-only burst follows 1500 ms
        // later.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RX_BURST_STATS), 0);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_HCI_RESET), DELAY_BETWEENT_CMDS);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DUAL_TX_CMD), DELAY_BETWEENT_CMDS*2);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TX_BURST_TEST),  DELAY_BETWEENT_CMDS*3);
    }

    private void processRxOnlyBurstTestMsg() {
        // Hopping and channel are read when this step runs, about 2.5 s after Begin, not when the
        // button is pressed.
        mCheckHopping = mCheckBoxEnableHopping.isChecked();
        try {
            mCurrentChannel = Integer.parseInt(mEditTextChannel.getText().toString());
        } catch (NumberFormatException e) {
            // non-numeric input is handled like an out-of-range channel
            mCurrentChannel = -1;
        }
        // Only 0..79 is accepted. Otherwise, for example 80, empty or non-numeric text, it shows a
        // toast, falls back to 39 and writes 39 back into the field, so the command is still sent.
        if (mCurrentChannel < 0 || mCurrentChannel > 79) {
            Toast toast = Toast.makeText(this, R.string.bt_text_input_invalid, Toast.LENGTH_LONG);
            toast.show();
            mCurrentChannel = 39;
            mEditTextChannel.setText("" + mCurrentChannel);
        }
        if (mCheckHopping) {
            mEnableHopping = 1;
        } else {
            mEnableHopping = 0;
        }

        Utils.logd(TAG, "processRxOnlyBurstTestMsg: mEnableHopping:" + mEnableHopping + ",mCurrentPower:" + mCurrentPower
                + ",mCurrentPattern:" + mCurrentPattern+",mTransmitType[mCurrentTestType]:" + mTransmitType[mCurrentTestType]);

        // Arguments go in this order: hopping flag, channel, power position, pattern position,
        // then the mapped transmit-type value.
        mTestModeUtils.sendRxOnlyBurstCmd(mEnableHopping, mCurrentChannel, mCurrentPower, mCurrentPattern, mTransmitType[mCurrentTestType]);
    }

    /**
     * Performs the same validation as the RX helper, but sends the TX-only burst queued by
     * Continue.
     */
    private void processTxOnlyBurstTestMsg() {
        mCheckHopping = mCheckBoxEnableHopping.isChecked();
        try {
            mCurrentChannel = Integer.parseInt(mEditTextChannel.getText().toString());
        } catch (NumberFormatException e) {
            // non-numeric input is handled like an out-of-range channel
            mCurrentChannel = -1;
        }
        if (mCurrentChannel < 0 || mCurrentChannel > 79) {
            Toast toast = Toast.makeText(this, R.string.bt_text_input_invalid, Toast.LENGTH_LONG);
            toast.show();
            mCurrentChannel = 39;
            mEditTextChannel.setText("" + mCurrentChannel);
        }
        if (mCheckHopping) {
            mEnableHopping = 1;
        } else {
            mEnableHopping = 0;
        }

        Utils.logd(TAG, "processTxOnlyBurstTestMsg: mEnableHopping:" + mEnableHopping + ",mCurrentPower:" + mCurrentPower
                + ",mCurrentPattern:" + mCurrentPattern+",mTransmitType[mCurrentTestType]:" + mTransmitType[mCurrentTestType]);

        // Uses the same argument order as the RX-only call, with the test type passed through
        // mTransmitType.
        mTestModeUtils.sendTxOnlyBurstCmd(mEnableHopping, mCurrentChannel, mCurrentPower, mCurrentPattern, mTransmitType[mCurrentTestType]);
    }

    @Override
    public void onClick(View v) {
        // The last button pressed is shown in blue. Earlier stages turn gray once a later one has
        // started.
        switch (v.getId()) {
            case R.id.button_test_begin:
                Utils.logd(TAG, "onClick: test button_test_begin");
                mButtonTestBegin.setTextColor(Color.BLUE);
                mButtonTestContinue.setTextColor(Color.BLACK);
                mButtonTestEnd.setTextColor(Color.BLACK);
                processDualTxTestBegin();
                break;
            case R.id.button_test_continue:
                Utils.logd(TAG, "onClick: test button_test_continue");
                mButtonTestContinue.setTextColor(Color.BLUE);
                mButtonTestBegin.setTextColor(Color.GRAY);
                mButtonTestEnd.setTextColor(Color.BLACK);
                processDualTxTestContinue();
                break;
            case R.id.button_test_end:
                Utils.logd(TAG, "onClick: test button_test_end");
                mButtonTestEnd.setTextColor(Color.BLUE);
                mButtonTestBegin.setTextColor(Color.GRAY);
                mButtonTestContinue.setTextColor(Color.GRAY);
                // Steps still queued from begin or continue are dropped, so none runs after this.
                mHandler.removeCallbacksAndMessages(null);
                // Runs immediately, with no delay, after the queue has been cleared.
                mTestModeUtils.quitTestMode();
                break;
            default:
                break;

        }

    }
}
