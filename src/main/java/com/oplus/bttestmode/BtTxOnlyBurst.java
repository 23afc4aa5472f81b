/*
 * Drives a Bluetooth transmit-only burst test screen. It keeps the radio off, reads hopping,
 * channel, power, pattern and test type from the widgets, and passes them to TestModeUtils to
 * start the burst. Spinner listeners only store positions in fields, and those fields are read
 * when the begin button is pressed, so the command uses whatever was selected at that moment. Each
 * chain button sends one antenna-chain (ASD) command. Alternate mode starts a background thread
 * that flips between chain 0 and 1 until test end or onDestroy clears mAlternateMode and joins the
 * thread, before TestModeUtils is quit or released.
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

public class BtTxOnlyBurst extends Activity implements View.OnClickListener {
    private static final String TAG = "BtTxOnlyBurst";

    /**
     * Chain values passed to sendAsdCommand by the chain buttons and by the alternate thread.
     */
    private final static int CHAIN0 = 0;
    private final static int CHAIN1 = 1;
    /**
     * Pause in milliseconds after each chain switch in alternate mode, so each chain holds for 10
     * s and a full chain 0 to chain 1 cycle takes 20 s.
     */
    private final static int ALTERNATE_INTERVAL = 10000;
    private ProgressDialog mProgress = null;
    private TestModeUtils mTestModeUtils = null;
    private BluetoothAdapter mAdapter = null;
    private Button mButtonSwitchChain0 = null;
    private Button mButtonSwitchChain1 = null;
    private Button mButtonAlternateMode = null;
    private Button mButtonTestBegin = null;
    private Button mButtonTestEnd = null;
    private EditText mEditTextChannel;
    private CheckBox mCheckBoxEnableHopping = null;
    private TextView mTextTestResult = null;
    private TextView mTextReceivedResult = null;
    Spinner mSpinnerPower;
    Spinner mSpinnerPattern;
    Spinner mSpinnerTestType;
    ArrayAdapter<CharSequence> adapter;
    /**
     * Defaults applied to the spinners in initView; a power of 9 selects the tenth entry of the
     * power array.
     */
    private int mCurrentPower = 9;
    private int mCurrentPattern = 0;
    private int mCurrentTestType = 0;
    /**
     * The channel starts at 39 and falls back to 39 whenever the input is outside 0 to 79.
     */
    private int mCurrentChannel = 39;
    private int mEnableHopping = 0;
    private boolean mCheckHopping = false;
    private boolean mAlternateMode = false;
    /**
     * Non-null only while alternate mode runs; test end joins the thread and then clears this
     * reference.
     */
    private Thread mAlternateThread = null;
    /* Transmit type codes, indexed by the test type spinner position */
    private static int[] mTransmitType = {
            0x00, 0x01, 0x02, 0x03,
            0x04, 0x0A, 0x0B, 0x0E,
            0x0F, 0x09,
            0x24, 0x2A, 0x2E, 0x28,
            0x2B, 0x2F,
            0x05, 0x06, 0x07, 0x08, 0x17, 0x1C, 0x1D,
            0x36, 0x3C, 0x37, 0x3D
            };

    /**
     * Keeps Bluetooth off while this screen exists. When the adapter reaches STATE_OFF, it closes
     * the progress dialog opened in onResume; when the adapter reaches STATE_ON, it disables it
     * again.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_BLE_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                Utils.logd(TAG, "ACTION_STATE_CHANGED state: " + state);
                if (BluetoothAdapter.STATE_OFF == state) {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    mTextTestResult.setText(" ");
                } else if (BluetoothAdapter.STATE_ON == state) {
                    // Turning the adapter on would undo the shutdown from onResume, so it is
                    // switched off at once and the result view shows a warning.
                    mAdapter.disable();
                    mTextTestResult.setText(R.string.bt_should_be_close);
                }
            }
        }
    };

    /**
     * Binds the widgets once from onCreate. Each spinner gets its array resource, a starting
     * selection from the default fields, and a listener that copies the chosen position back into
     * that field.
     */
    private void initView() {
        mCheckBoxEnableHopping = (CheckBox) findViewById(R.id.checkboxs_enable_hopping);

        mSpinnerPower = (Spinner) findViewById(R.id.spinner_id_power);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.tx_only_burst_power, R.layout.spinner_item_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPower.setAdapter(adapter);
        mSpinnerPower.setSelection(mCurrentPower);
        mSpinnerPower.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                    View view, int position, long id) {
                Utils.logv(TAG, "mSpinnerPower onItemSelected position = " + position);
                // Stored as a raw position; it is sent as the power value without any mapping.
                mCurrentPower = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSpinnerPattern = (Spinner) findViewById(R.id.spinner_id_pattern);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.tx_only_burst_pattern, R.layout.spinner_item_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPattern.setAdapter(adapter);
        mSpinnerPattern.setSelection(mCurrentPattern);
        mSpinnerPattern.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                    View view, int position, long id) {
                Utils.logv(TAG, "mSpinnerPattern onItemSelected position = " + position);
                mCurrentPattern = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSpinnerTestType = (Spinner) findViewById(R.id.spinner_id_test_type);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.tx_only_burst_type, R.layout.spinner_item_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerTestType.setAdapter(adapter);
        mSpinnerTestType.setSelection(mCurrentTestType);
        mSpinnerTestType.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                Utils.logv(TAG, "mSpinnerTestType onItemSelected position = " + position);
                // This position indexes mTransmitType at test begin, so the test type array
                // resource must not have more than that table's 27 entries, or begin throws
                // ArrayIndexOutOfBoundsException.
                mCurrentTestType = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mEditTextChannel = (EditText) findViewById(R.id.editText_channel);
        String channel = mCurrentChannel + "";
        mEditTextChannel.setText(channel);
        // Reading the text back gives 39 here, the same value already held in mCurrentChannel.
        channel = mEditTextChannel.getText().toString();
        mCurrentChannel = Integer.parseInt(channel);

        mButtonSwitchChain0 = (Button) findViewById(R.id.button_switch_chain0);
        mButtonSwitchChain1 = (Button) findViewById(R.id.button_switch_chain1);
        mButtonAlternateMode = (Button) findViewById(R.id.button_alternate_mode);
        mButtonTestBegin = (Button) findViewById(R.id.button_test_begin);
        mButtonTestEnd = (Button) findViewById(R.id.button_test_end);

        mButtonSwitchChain0.setOnClickListener(this);
        mButtonSwitchChain1.setOnClickListener(this);
        mButtonAlternateMode.setOnClickListener(this);
        mButtonTestBegin.setOnClickListener(this);
        mButtonTestEnd.setOnClickListener(this);
        mTextTestResult = (TextView) findViewById(R.id.text_Test_Result);
        mTextReceivedResult = (TextView) findViewById(R.id.text_Received_Result);
    }

    private void showToast(int resId, int duration) {
        Toast toast = Toast.makeText(this, resId, duration);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.logv(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bttxonlyburst);
        initView();
        // The handler goes to TestModeUtils, so any message it sends ends up in the logging in
        // mHandler.
        mTestModeUtils = new TestModeUtils(mHandler);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_BLE_STATE_CHANGED);
        // Registered in onCreate, before onResume can disable the adapter, so the STATE_OFF
        // broadcast that dismisses the progress dialog is received.
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onResume() {
        Utils.logv(TAG, "onResume()");
        super.onResume();
        if (mAdapter != null && mAdapter.isEnabled()) {
            mAdapter.disable();
            // Shown only when a disable was requested. The receiver dismisses it on STATE_OFF, and
            // the last argument lets the user cancel it.
            mProgress = ProgressDialog.show(this, getString(R.string.please_wait),
                    getString(R.string.bt_close_ing), false, true);
        }
    }

    @Override
    protected void onDestroy() {
        Utils.logv(TAG, "onDestroy()");
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        // The alternate thread is stopped as on test end, so it is done with mTestModeUtils before
        // that is released.
        mAlternateMode = false;
        Utils.interruptAndJoin(mAlternateThread);
        mTestModeUtils.destory();
        mTestModeUtils = null;
    }

    /**
     * Reads the channel and the hopping box at press time, validates the channel, then sends one
     * burst command built from the current fields and the mapped transmit type.
     */
    private void processTxOnlyBurstTestBegin() {
        String channel;
        mCheckHopping = mCheckBoxEnableHopping.isChecked();
        channel = mEditTextChannel.getText().toString();
        try {
            mCurrentChannel = Integer.parseInt(channel);
        } catch (NumberFormatException e) {
            // Non-numeric or empty input is treated as out of range
            mCurrentChannel = -1;
        }
        // Valid channels are 0 to 79. For example, "80", or "abc" (taken as -1), shows an
        // invalid-input toast, and both the field and the command fall back to channel 39.
        if ((mCurrentChannel < 0) || (mCurrentChannel > 79)) {
            Toast toast = Toast.makeText(this, R.string.bt_text_input_invalid, Toast.LENGTH_LONG);
            toast.show();
            mCurrentChannel = 39;
            channel = mCurrentChannel + "";
            mEditTextChannel.setText(channel);
        }
        // The checkbox becomes a numeric hopping flag: 1 when checked, 0 otherwise.
        if (mCheckHopping) {
            mEnableHopping = 1;
        } else {
            mEnableHopping = 0;
        }
        Utils.logd(TAG, "processTxOnlyBurstTestBegin:" +
                " mEnableHopping:" + mEnableHopping +
                ",mCurrentPower:" + mCurrentPower +
                ",mCurrentPattern:" + mCurrentPattern +
                ",mTransmitType[mCurrentTestType]:" + mTransmitType[mCurrentTestType]);
        // Test type position 0 sends code 0x00 and position 10 sends 0x24; power and pattern go
        // out as their spinner positions.
        mTestModeUtils.sendTxOnlyBurstCmd(mEnableHopping, mCurrentChannel,
            mCurrentPower, mCurrentPattern, mTransmitType[mCurrentTestType]);
    }

    /**
     * Greys all three chain buttons so the caller can mark only the active mode in blue.
     */
    private void resetChainButtonsColor() {
        mButtonSwitchChain0.setTextColor(Color.GRAY);
        mButtonSwitchChain1.setTextColor(Color.GRAY);
        mButtonAlternateMode.setTextColor(Color.GRAY);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_switch_chain0:
                Utils.logd(TAG, "onClick: test button_switch_chain0");
                // A single manual switch. It does not clear mAlternateMode, so a running alternate
                // thread keeps switching chains afterwards.
                mTestModeUtils.sendAsdCommand(CHAIN0);
                resetChainButtonsColor();
                mButtonSwitchChain0.setTextColor(Color.BLUE);
                break;

            case R.id.button_switch_chain1:
                Utils.logd(TAG, "onClick: test button_switch_chain1");
                resetChainButtonsColor();
                mButtonSwitchChain1.setTextColor(Color.BLUE);
                mTestModeUtils.sendAsdCommand(CHAIN1);
                break;

            case R.id.button_alternate_mode:
                Utils.logd(TAG, "onClick: test button_alternate_mode");
                // A second press while alternating returns early, so this button starts at most
                // one AlternateThread at a time.
                if (mAlternateMode) {
                    Utils.logd(TAG, "onClick: test button_alternate_mode already enable");
                    return;
                }
                resetChainButtonsColor();
                mButtonAlternateMode.setTextColor(Color.BLUE);
                // The flag is set before start so that the thread's loop condition is true on its
                // first check.
                mAlternateMode = true;
                mAlternateThread = new AlternateThread();
                mAlternateThread.start();

                break;

            case R.id.button_test_begin:
                Utils.logd(TAG, "onClick: test button_test_begin");
                mButtonTestBegin.setTextColor(Color.BLUE);
                processTxOnlyBurstTestBegin();
                break;

            case R.id.button_test_end:
                Utils.logd(TAG, "onClick: test button_test_end");
                mButtonTestEnd.setTextColor(Color.BLUE);
                mButtonTestBegin.setTextColor(Color.GRAY);
                resetChainButtonsColor();
                // Clearing the flag and interrupting the sleep ends the loop. The join then waits
                // for the thread, so no chain command from it runs after quitTestMode.
                mAlternateMode = false;
                if (mAlternateThread != null) {
                    try {
                        mAlternateThread.interrupt();
                        mAlternateThread.join();
                        mAlternateThread = null;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mTestModeUtils.quitTestMode();
                break;

            default:
                break;
        }
    }

    /**
     * Alternates chain 0 and chain 1 with a pause after each. A caught interrupt skips the rest of
     * the current pass, and the loop exits at its next check once mAlternateMode is false.
     */
    private class AlternateThread extends Thread {
        public void run() {
            while (mAlternateMode) {
                try {
                    mTestModeUtils.sendAsdCommand(CHAIN0);
                    sleep(ALTERNATE_INTERVAL);
                    mTestModeUtils.sendAsdCommand(CHAIN1);
                    sleep(ALTERNATE_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives the messages posted through TestModeUtils. No message code has a case, so each one
     * is logged as unsupported.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Utils.logd(TAG, "handleMessage msg: " + msg.what);
            switch (msg.what) {

                default:
                    Utils.logd(TAG, "handleMessage msg: NOT support!!!");
                    break;
            }
        }

    };

}
