/*
 * Runs a Bluetooth SAR test screen that puts the controller into a test mode and sends it SAR
 * state, SAR value and burst-test commands. onCreate reads two intent extras (SAR test mode and TX
 * mode), builds TestModeUtils around mHandler, sets the antenna parameters and listens for
 * Bluetooth state changes. onResume turns Wi-Fi off and drives Bluetooth to off; once it is off,
 * enterTestMode runs the blocking entry call on a worker thread and reports back through an
 * ENTER_RESULT message. Button presses are gated by isEnterTestMode and post messages to mHandler,
 * which makes every TestModeUtils command call on the main thread, some of them on a timed
 * schedule. Spinner choices are kept in int fields that calculateSarState packs into one bit word,
 * and onDestroy quits test mode, disables Bluetooth and resets the antenna parameters.
 */
package com.oplus.bttestmode;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class BtSarTest extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private static final String TAG = BtSarTest.class.getName();
    private BluetoothAdapter mAdapter;
    /**
     * True only when the intent asked for the BLE signaling mode; setSarTestUi sets it and
     * enterTestMode passes it to enterBtSarTestMode.
     */
    private boolean mBleSarSignalingTest = false;

    // Sar modes @{

    private static final int BT_SAR_MODE_OFF  = 0;
    /**
     * Each head mode is its body mode plus 1, and the groups step by 2 (for example 2.4 GHz Wi-Fi
     * body is 3, head is 4), so getSarMode can build a mode by adding offsets; the values are only
     * used to name the state in logs.
     */
    private static final int BT_BODY_SAR_MODE = 1;
    private static final int BT_HEAD_SAR_MODE = 2;
    private static final int BT_2GWifi_BODY_SAR_MODE = 3;
    private static final int BT_2GWifi_HEAD_SAR_MODE = 4;
    private static final int BT_5GWIFI_BODY_SAR_MODE = 5;
    private static final int BT_5GWIFI_HEAD_SAR_MODE = 6;
    private static final int BT_2GWifi_5GWIFI_BODY_SAR_MODE = 7;
    private static final int BT_2GWifi_5GWIFI_HEAD_SAR_MODE = 8;
    private static final int BT_WWAN_BODY_SAR_MODE = 9;
    private static final int BT_WWAN_HEAD_SAR_MODE = 10;
    private static final int BT_WWAN_2GWifi_BODY_SAR_MODE = 11;
    private static final int BT_WWAN_2GWifi_HEAD_SAR_MODE = 12;
    private static final int BT_WWAN_5GWIFI_BODY_SAR_MODE = 13;
    private static final int BT_WWAN_5GWIFI_HEAD_SAR_MODE = 14;
    private static final int BT_WWAN_2GWifi_5GWIFI_BODY_SAR_MODE = 15;
    private static final int BT_WWAN_2GWifi_5GWIFI_HEAD_SAR_MODE = 16;

    /**
     * One past the largest mode value, 16.
     */
    private static final int BT_SAR_MODE_MAX = 17;

    // @}

    private static final int CELL_DARA_OFF = 0;
    /**
     * These state values are compared with raw spinner positions stored by onItemSelected, so
     * position 1 of each two-item spinner means on, connected, opened or near.
     */
    private static final int CELL_DARA_ON = 1;

    private static final int WIFI_2_4GHZ_DISCONNECTED = 0;
    private static final int WIFI_2_4GHZ_CONNECTED = 1;

    private static final int WIFI_5GHZ_DISCONNECTED = 0;
    private static final int WIFI_5GHZ_CONNECTED = 1;

    private static final int EARPIECE_CLOSED = 0;
    private static final int EARPIECE_OPENED = 1;

    /**
     * FOLDED is 0 on the spinner but is sent as a set bit 9, so the packed word and the spinner
     * use opposite senses.
     */
    private static final int FOLDED = 0;
    private static final int UNFOLDED = 1;

    /**
     * Also used by getSarStateName to name a single decoded sensor bit, where 0 is far and 1 is
     * near.
     */
    private static final int FAR = 0;
    private static final int NEAR = 1;

    /**
     * The region spinner position is ORed unshifted into bits 0 to 3 of the SAR word, and
     * getSarStateName reads it back with a 0xf mask, so these five values fit with room to spare.
     */
    private static final int REGION_CHINA = 0;
    private static final int REGION_INDIA = 1;
    private static final int REGION_EUROPE = 2;
    private static final int REGION_FCC = 3;
    private static final int REGION_CE = 4;

    /**
     * Delays in milliseconds for the message schedules built by processTxTestBegin and
     * processTxTestContinue.
     */
    private static final int DELAY_AFTER_FIRST_INIT = 1500;
    private static final int DELAY_BETWEENT_CMDS = 500;

    /**
     * Kept apart from the MSG_ codes, which run from 0 to 8, because both kinds arrive at the same
     * handler.
     */
    private static final int ENTER_RESULT = 10;

    /**
     * The codes are consecutive from 0, and the End button removes MSG_HCI_RESET through
     * MSG_ASD_CMD with a loop over that range, so inserting a new code inside the range changes
     * what End cancels.
     */
    private static final int MSG_HCI_RESET = 0;
    private static final int MSG_RX_BURST_CONFIG = MSG_HCI_RESET + 1;
    private static final int MSG_RX_BURST_TEST = MSG_RX_BURST_CONFIG + 1;
    private static final int MSG_RX_BURST_STATS = MSG_RX_BURST_TEST + 1;
    private static final int MSG_TX_BURST_TEST = MSG_RX_BURST_STATS + 1;
    private static final int MSG_DUAL_TX_CMD = MSG_TX_BURST_TEST + 1;
    private static final int MSG_ASD_CMD = MSG_DUAL_TX_CMD + 1;
    private static final int MSG_HCI_VENDOR_SAR_STATE_CMD  = MSG_ASD_CMD + 1;
    private static final int MSG_HCI_VENDOR_SAR_VALUE_CMD = MSG_HCI_VENDOR_SAR_STATE_CMD + 1;


    /**
     * Panels whose visibility setSarTestUi chooses from the two intent modes.
     */
    private LinearLayout mBtTxMimoLl;
    private LinearLayout mBtTxSiSoLl;
    private LinearLayout mBtTxBrustLl;
    private LinearLayout mBtSarStateTest;
    private LinearLayout mBtSarValueTest;


    private Button mSendSarStateBt;
    private Button mSendSarValueBt;
    private Button mSetChainAndAntBt;

    /**
     * Each of these spinners reports through onItemSelected, which copies its position into the
     * matching state field below.
     */
    private Spinner mCellDataStateSp;
    private Spinner m2_4GWifiConnectStateSp;
    private Spinner m5GWifiConnectStateSp;

    private Spinner mEarPieceOpenStateSP;
    private Spinner mRegionStateSp;
    private Spinner mFoldStateSp;

    private Spinner mSarSensorCh0Sp;
    private Spinner mSarSensorCh1Sp;
    private Spinner mSarSensorCh2Sp;
    private Spinner mSarSensorCh3Sp;

    /**
     * Hex text fields for the BR, EDR and BLE values sent by the SAR value command.
     */
    private EditText mBrEt;
    private EditText mEdrEt;
    private EditText mBleEt;

    /**
     * Created in onCreate as not reference counted, so the single release in quitTestMode frees it
     * even when enterTestMode has acquired it several times.
     */
    private PowerManager.WakeLock mPartialWakeLock;
    private TestModeUtils mTestModeUtils;

    /**
     * Values of the BT_TX_MODE intent extra; a missing extra gives 0, the default mode.
     */
    private static final int BT_TX_DEFAULT = 0;
    private static final int BT_TX_SISO = 1;
    private static final int BT_TX_MIMO = 2;

    /**
     * Values of the BT_SAR_TEST_MODE intent extra; any other value, including a missing extra's 0,
     * selects the BR/EDR signaling title with the state and value panels.
     */
    private static final int Ble_Sar_Signaling_Test_Mode = 1;
    private static final int BT_Sar_Scene_Test_Mode = 2;

    /**
     * Chain 0 has antenna 0 only, while chain 1 offers two antenna positions that setBtTxSiso
     * turns into antenna numbers 1 and 2.
     */
    private static final int CHAIN_0 = 0;
    private static final int CHAIN_1 = 1;
    private static final int CHAIN_1_ANT1 = 0;
    private static final int CHAIN_1_ANT2 = 1;

    private static final int CHAIN_0_ANT0 = 0;

    private static final String[] ANT_MODE = {
                "PRIMARY_ANTENNA",
                "SECONDARY_ANTENNA",
            };
    /**
     * Static, so these selections belong to the class and outlive one activity instance in the
     * process; onItemSelected overwrites them whenever a chain spinner reports a position.
     */
    private static int mChain = CHAIN_0;
    private static int mChainAnt = CHAIN_1_ANT1;
    private static int mChain0Ant = CHAIN_0_ANT0;
    private static int mChain1Ant = CHAIN_1_ANT1;

    private Spinner mChainAntSp;
    private Spinner mChainSp;
    private Spinner mChain0Sp;
    private Spinner mChain1Sp;
    /**
     * Both modes are read once in onCreate and never change for the life of the activity.
     */
    private int mBtTxMode;
    private int mBtSarTestMode;
    /**
     * Initial values match position 0 of their spinners, except the fold state, which
     * initSarStateTestUi moves to UNFOLDED.
     */
    private int mCellDataState = CELL_DARA_OFF;
    private int m2_4GWifiConnectState = WIFI_2_4GHZ_DISCONNECTED;
    private int m5GWifiConnectState = WIFI_5GHZ_DISCONNECTED;
    private int mEarPieceOpenState = EARPIECE_CLOSED;
    private int mRegionState = REGION_CHINA;
    private int mFoldState = UNFOLDED;
    private int mSarSensorCh0State = FAR;
    private int mSarSensorCh1State = FAR;
    private int mSarSensorCh2State = FAR;
    private int mSarSensorCh3State = FAR;
    /**
     * Set only by the ENTER_RESULT message; every command path checks it before sending anything.
     */
    private boolean isEnterTestMode = false;

    private Button mButtonTestBegin = null;
    private Button mButtonTestContinue = null;
    private Button mButtonTestEnd = null;
    private CheckBox mCheckBoxEnableHopping = null;
    private TextView mTextTestResult = null;
    private TextView mTextReceivedResult = null;
    Spinner mSpinnerPower;
    Spinner mSpinnerPattern;
    Spinner mSpinnerTestType;
    ArrayAdapter<CharSequence> adapter;
    /**
     * Spinner positions, not physical values; the position itself is what the burst commands send,
     * and these defaults are also the spinners' initial selections.
     */
    private int mCurrentPower = 9;
    private int mCurrentPattern = 4;
    /**
     * Maps the test-type spinner position to the value sent, for example position 4 sends 4 and
     * position 5 sends 10; there are 27 entries, so a position of 27 or more would throw when
     * indexed.
     */
    private static int[] mTransmitType = {
        0, 1, 2, 3, 4, 10, 11, 14, 15, 9, 36, 42, 46,
        40, 43, 47, 5, 6, 7, 8, 23, 28, 29, 54, 60, 55, 61
    };
    private int mCurrentTestType = 4;
    /**
     * Valid channels are 0 to 79; 39 is both the start value and the value restored after bad
     * input.
     */
    private int mCurrentChannel = 39;
    private EditText mEditTextChannel;
    /**
     * 1 when the hopping checkbox was ticked at the last burst message, 0 otherwise.
     */
    private int mEnableHopping = 0;
    private boolean mCheckHopping = false;

    /**
     * Created on the main thread, so every command to TestModeUtils and every UI update here runs
     * on that thread, including the ENTER_RESULT posted from the worker thread in enterTestMode.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Utils.logd(TAG, "handleMessage msg: " + msg.what);
            // Drops the messages still queued, or posted late, when onDestroy released
            // mTestModeUtils.
            if (null == mTestModeUtils) {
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
                    setBtTxMimo();
                    break;
                case MSG_ASD_CMD:
                    setBtTxSiso();
                    break;
                 case MSG_HCI_VENDOR_SAR_STATE_CMD:
                     // The fields chosen on the spinners are packed only now, when the message is
                     // handled, so a selection made after the click but before this point is
                     // included.
                     int sarState = calculateSarState();
                     Utils.logd(TAG, "sarState: " + getSarStateName(sarState));
                     boolean ret = mTestModeUtils.sendSarStateCommand(sarState);
                     Utils.logd(TAG, "ret: " + ret);
                     break;

                 case MSG_HCI_VENDOR_SAR_VALUE_CMD:
                     // Blank fields are caught here before parsing so each gets the same toast as
                     // a non-hex value.
                     if (mBrEt.getText().toString().trim().equals("") ||
                         mEdrEt.getText().toString().trim().equals("") ||
                         mBleEt.getText().toString().trim().equals("")) {
                         showToast(R.string.invalid_params, Toast.LENGTH_SHORT);
                         return;
                     }
                     // The fields are read as hexadecimal: "1A" gives 26, and "ff" gives 255. A
                     // value that is not hexadecimal is dropped like a blank one.
                     int brValue;
                     int edrValue;
                     int bleValue;
                     try {
                         brValue = Integer.parseInt(mBrEt.getText().toString().trim(), 16);
                         edrValue = Integer.parseInt(mEdrEt.getText().toString().trim(), 16);
                         bleValue = Integer.parseInt(mBleEt.getText().toString().trim(), 16);
                     } catch (NumberFormatException e) {
                         showToast(R.string.invalid_params, Toast.LENGTH_SHORT);
                         return;
                     }
                     Utils.logd(TAG, "brValue: 0x" + mBrEt.getText().toString() + "(" + brValue
                             + "), edrValue: 0x" + mEdrEt.getText().toString() + "(" + edrValue
                             + "), bleValue: 0x" + mBleEt.getText().toString() + "(" + bleValue + ")"
                             );
                     // Parsed values are not range checked here; "100" gives 256 and is passed on
                     // as is.
                     mTestModeUtils.sendSarValueCommand(brValue, edrValue, bleValue);
                     break;
                 // arg1 carries the result of enterBtSarTestMode, where 0 means success; on
                 // success the TX mode chosen at launch is applied straight away by
                 // setChainAndAnt.
                 case ENTER_RESULT:
                     int result = msg.arg1;
                     if (result == 0) {
                         isEnterTestMode = true;
                         setChainAndAnt();
                         showToast(R.string.test_mode_enter_succ, Toast.LENGTH_SHORT);
                     } else {
                         isEnterTestMode = false;
                         showToast(R.string.test_mode_enter_fail, Toast.LENGTH_SHORT);
                     }
                     break;
                 default:
                    Utils.logd(TAG, "invalid msg: " + msg.what);
                    break;
            }
        }
    };

    /**
     * Drives the entry cycle: if Bluetooth turns on it is disabled again, and each time it reaches
     * off the send button is enabled and test mode is entered, so the test only starts with the
     * normal stack off.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter registers only this action, so other actions are not expected; the check
            // still guards against one.
            if (!intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                return;
            }

            // A missing extra yields ERROR, which matches neither branch and so changes nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            Utils.logd(TAG, "ACTION_STATE_CHANGED state: " + state);

            if (BluetoothAdapter.STATE_OFF == state) {
                enableAllButton(true);
                enterTestMode(context);
            } else if (BluetoothAdapter.STATE_ON == state) {
                // Disabling is only requested here; the STATE_OFF broadcast that follows leads to
                // enterTestMode through the branch above.
                enableAllButton(false);
                mAdapter.disable();
            }
        }
    };

    /**
     * Example: chain 1 with antenna position 1 sends 2, chain 0 always sends 0, and a chain
     * position other than 0 or 1 sends nothing.
     */
    private void setBtTxSiso() {
        Utils.logd(TAG, "setBtTxSiso");
        // The antenna number is sent: chain 0 has antenna 0, and chain 1 has antennas 1 and 2,
        // picked in the antenna spinner. The per-chain antenna spinners are not read here.
        if(mChain == CHAIN_0) {
            mTestModeUtils.sendAsdCommand(CHAIN_0_ANT0);
        } else if (mChain == CHAIN_1) {
            mTestModeUtils.sendAsdCommand(CHAIN_1 + mChainAnt);
        }
    }

    /**
     * Dual TX takes no chain or antenna argument, so the chain spinners have no effect in this
     * mode.
     */
    private void setBtTxMimo() {
        Utils.logd(TAG, "setBtTxMimo");
        mTestModeUtils.sendDualTxCmd();
    }

    /**
     * The default TX mode is just an HCI reset, which the End button also uses to stop a test.
     */
    private void setBtTxDefault() {
        Utils.logd(TAG, "setBtTxDefault");
        mTestModeUtils.sendHciResetCmd();
    }
    /**
     * Applies the launch TX mode; a value other than the three known modes does nothing, and
     * without a successful entry it only shows the failure toast.
     */
    private void setChainAndAnt() {
        if (!isEnterTestMode) {
            showToast(R.string.test_mode_enter_fail, Toast.LENGTH_SHORT);
            return;
        }
        if (mBtTxMode == BT_TX_DEFAULT) {
            setBtTxDefault();
        } else if (mBtTxMode == BT_TX_MIMO) {
            setBtTxMimo();
        } else if (mBtTxMode == BT_TX_SISO) {
            setBtTxSiso();
        }
    }
    /**
     * The order of steps matters: the modes must be read before TestModeUtils and initUi use them,
     * and the receiver must be registered before onResume may disable Bluetooth.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.btsartest);

        Intent intent = getIntent();
        // Both extras default to 0 when absent, giving the BR/EDR signaling screen in the default
        // TX mode.
        mBtSarTestMode= intent.getIntExtra(BtSarTestModeChoose.BT_SAR_TEST_MODE, 0);
        mBtTxMode = intent.getIntExtra(BtSarTestModeChoose.BT_TX_MODE, 0);

        // This object is released and set to null only in onDestroy, after which the handler
        // ignores messages.
        mTestModeUtils = new TestModeUtils(mHandler);

        // MIMO sets the antenna parameters to (true, DUAL_CHAIN), and any other mode sets
        // (false, -1). onDestroy restores (false, -1) whichever mode was used.
        if (mBtTxMode == BT_TX_MIMO) {
            Utils.setAntennaParameters(true, Utils.DUAL_CHAIN);
        } else {
            Utils.setAntennaParameters(false, -1);
        }

        // The adapter is not checked for null here; closeBluetooth is the only method that checks.
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired in enterTestMode and released in quitTestMode, so it keeps the CPU awake while
        // the controller stays in test mode.
        mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mPartialWakeLock.setReferenceCounted(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with the unregisterReceiver call at the start of onDestroy.
        registerReceiver(mBroadcastReceiver, filter);

        // Runs after the modes are read because setSarTestUi chooses panels and the title from
        // them.
        initUi();
    }

    @Override
    protected void onResume() {

        Utils.logv(TAG, "onResume");

        super.onResume();

        // Runs on every resume; if Wi-Fi cannot be switched off the activity closes before
        // touching Bluetooth.
        if (!closeWifi(this)) {
            Utils.logw(TAG, "Close wifi failed, finish!!!");
            showToast(R.string.wifi_close_fail, Toast.LENGTH_SHORT);
            finish();
            return;
        }

        // With Bluetooth already off this enters test mode directly, so each return to the
        // foreground starts another entry attempt; with it on, entry waits for the STATE_OFF
        // broadcast.
        openBluetooth(this);
    }

    @Override
    protected void onDestroy() {

        Utils.logv(TAG, "onDestroy");

        super.onDestroy();

        // Unregistering first means the state broadcasts caused by closeBluetooth below no longer
        // reach this activity's receiver.
        unregisterReceiver(mBroadcastReceiver);

        // Runs before TestModeUtils is destroyed because it calls into it and clears the
        // model_test property.
        quitTestMode(this);

        closeBluetooth(this);

        // Restores the same (false, -1) parameters that onCreate set for non-MIMO modes.
        Utils.setAntennaParameters(false, -1);

        // After this the handler finds mTestModeUtils null and drops any message still queued.
        mTestModeUtils.destory();
        mTestModeUtils = null;
    }

    /**
     * Only the send-SAR-state button is toggled: off while Bluetooth is on, on once it is off.
     */
    public void enableAllButton(boolean value) {
        mSendSarStateBt.setEnabled(value);
    }

    /**
     * setSarTestUi runs last because it changes the visibility of views the other init methods
     * look up.
     */
    private void initUi() {
        initBtTxModeUi();
        initSarStateTestUi();
        initSarValueTestUi();
        initNonSigSarTestUi();
        setSarTestUi();
    }
    /**
     * The chain and antenna spinners share this activity's onItemSelected, which tells them apart
     * by view id, while the power, pattern and test-type spinners use their own listeners that
     * store the raw position.
     */
    private void initNonSigSarTestUi() {
        mBtTxBrustLl = (LinearLayout)findViewById(R.id.LinearLayout_sar_scene_test_no_sig);
        mChain0Sp = (Spinner)findViewById(R.id.Spinner_chain0);
        ArrayAdapter<CharSequence> mChain0Adapter = ArrayAdapter.createFromResource(this, R.array.chian0_ant,
                R.layout.spinner_item_layout);
        mChain0Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChain0Sp.setAdapter(mChain0Adapter);
        mChain0Sp.setOnItemSelectedListener(this);

        mChain1Sp = (Spinner)findViewById(R.id.Spinner_chain1);
        ArrayAdapter<CharSequence> mChain1Adapter = ArrayAdapter.createFromResource(this,
                R.array.chian1_ant, R.layout.spinner_item_layout);
        mChain1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChain1Sp.setAdapter(mChain1Adapter);
        mChain1Sp.setOnItemSelectedListener(this);

        mChainSp = (Spinner)findViewById(R.id.Spinner_chain);
        ArrayAdapter<CharSequence> mChainAdapter = ArrayAdapter.createFromResource(this, R.array.chain,
                R.layout.spinner_item_layout);
        mChainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChainSp.setAdapter(mChainAdapter);
        mChainSp.setOnItemSelectedListener(this);

        // The antenna spinner starts with chain 0's list; choosing a chain in onItemSelected swaps
        // in the list for that chain.
        mChainAntSp = (Spinner)findViewById(R.id.Spinner_ant);
        ArrayAdapter<CharSequence> mChainAntAdapter = ArrayAdapter.createFromResource(this, R.array.chian0_ant,
                R.layout.spinner_item_layout);
        mChainAntAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChainAntSp.setAdapter(mChainAntAdapter);
        mChainAntSp.setOnItemSelectedListener(this);

        mCheckBoxEnableHopping = (CheckBox)findViewById(R.id.checkboxs_enable_hopping);
        mSpinnerPower = (Spinner)findViewById(R.id.spinner_id_power);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.tx_only_burst_power, R.layout.spinner_item_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPower.setAdapter(adapter);
        // Selecting the default positions keeps each spinner in line with the field it feeds
        // before the user touches it.
        mSpinnerPower.setSelection(mCurrentPower);
        mSpinnerPower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utils.logv(TAG, "mSpinnerPower onItemSelected position = " + position);
                mCurrentPower = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerPattern = (Spinner)findViewById(R.id.spinner_id_pattern);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.tx_only_burst_pattern, R.layout.spinner_item_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPattern.setAdapter(adapter);
        mSpinnerPattern.setSelection(mCurrentPattern);
        mSpinnerPattern.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utils.logv(TAG, "mSpinnerPattern onItemSelected position = " + position);
                mCurrentPattern = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerTestType = (Spinner)findViewById(R.id.spinner_id_test_type);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.tx_only_burst_type, R.layout.spinner_item_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerTestType.setAdapter(adapter);
        mSpinnerTestType.setSelection(mCurrentTestType);
        mSpinnerTestType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utils.logv(TAG, "mSpinnerTestType onItemSelected position = " + position);
                mCurrentTestType = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The field is seeded with 39 and parsed back at once; the burst messages parse it again
        // each time they run.
        mEditTextChannel = (EditText)findViewById(R.id.editText_channel);
        mEditTextChannel.setText(""+mCurrentChannel);
        mCurrentChannel = Integer.parseInt(mEditTextChannel.getText().toString());
        mButtonTestBegin = (Button)findViewById(R.id.button_test_begin);
        mButtonTestBegin.setOnClickListener(this);
        mButtonTestContinue = (Button)findViewById(R.id.button_test_continue);
        mButtonTestContinue.setOnClickListener(this);
        mButtonTestEnd = (Button)findViewById(R.id.button_test_end);
        mButtonTestEnd.setOnClickListener(this);
        mTextTestResult = (TextView)findViewById(R.id.text_Test_Result);
        mTextReceivedResult = (TextView)findViewById(R.id.text_Received_Result);
    }

    /**
     * The set button applies the TX mode through setChainAndAnt; setSarTestUi shows it only in
     * SISO mode.
     */
    private void initBtTxModeUi() {
        mBtTxMimoLl = (LinearLayout)findViewById(R.id.LinearLayout_bt_tx_mimo);
        mBtTxSiSoLl = (LinearLayout)findViewById(R.id.LinearLayout_bt_tx_siso);
        mSetChainAndAntBt = (Button)findViewById(R.id.set_bt_tx_mode);
        mSetChainAndAntBt.setOnClickListener(this);
    }

    /**
     * Finds the SAR state spinners and send button; each spinner's position later lands in a state
     * field through onItemSelected.
     */
    private void initSarStateTestUi() {
        mBtSarStateTest = (LinearLayout)findViewById(R.id.LinearLayout_bt_sar_state_test);
        mCellDataStateSp = (Spinner)findViewById(R.id.Spinner_cell_network);
        m2_4GWifiConnectStateSp = (Spinner)findViewById(R.id.Spinner_2_4ghz_wifi);
        m5GWifiConnectStateSp = (Spinner)findViewById(R.id.Spinner_5ghz_wifi);
        mEarPieceOpenStateSP = (Spinner)findViewById(R.id.Spinner_earpiece);
        mRegionStateSp = (Spinner)findViewById(R.id.Spinner_region_state);
        mFoldStateSp = (Spinner)findViewById(R.id.Spinner_fold_state);
        mSarSensorCh0Sp = (Spinner)findViewById(R.id.Spinner_sar_sensor_ch0);
        mSarSensorCh1Sp = (Spinner)findViewById(R.id.Spinner_sar_sensor_ch1);
        mSarSensorCh2Sp = (Spinner)findViewById(R.id.Spinner_sar_sensor_ch2);
        mSarSensorCh3Sp = (Spinner)findViewById(R.id.Spinner_sar_sensor_ch3);

        ArrayAdapter<CharSequence> mCellNetworkAdapter = ArrayAdapter.createFromResource(
            this, R.array.cellnetwork_enable_state, R.layout.spinner_item_layout);
        mCellNetworkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCellDataStateSp.setAdapter(mCellNetworkAdapter);
        mCellDataStateSp.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> m2_4GWifiAdapter = ArrayAdapter.createFromResource(
            this, R.array.wifi_2_4ghz_connect_state, R.layout.spinner_item_layout);
        m2_4GWifiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m2_4GWifiConnectStateSp.setAdapter(m2_4GWifiAdapter);
        m2_4GWifiConnectStateSp.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> m5GWifiAdapter = ArrayAdapter.createFromResource(
            this, R.array.wifi_5ghz_connect_state, R.layout.spinner_item_layout);
        m5GWifiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m5GWifiConnectStateSp.setAdapter(m5GWifiAdapter);
        m5GWifiConnectStateSp.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> mEarPieceAdapter = ArrayAdapter.createFromResource(
            this, R.array.earpiece_open_state, R.layout.spinner_item_layout);
        mEarPieceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mEarPieceOpenStateSP.setAdapter(mEarPieceAdapter);
        mEarPieceOpenStateSP.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> mRegionAdapter = ArrayAdapter.createFromResource(
            this, R.array.region_state, R.layout.spinner_item_layout);
        mRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRegionStateSp.setAdapter(mRegionAdapter);
        mRegionStateSp.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> mFoldAdapter = ArrayAdapter.createFromResource(
            this, R.array.fold_state, R.layout.spinner_item_layout);
        mFoldAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFoldStateSp.setAdapter(mFoldAdapter);
        mFoldStateSp.setOnItemSelectedListener(this);

        // Position 1 is UNFOLDED, which matches the field default so the first packed word has the
        // fold bit clear.
        mFoldStateSp.setSelection(UNFOLDED);

        ArrayAdapter<CharSequence> mSarSensorCh0Adapter = ArrayAdapter.createFromResource(
            this, R.array.sar_sensor_state, R.layout.spinner_item_layout);
        mSarSensorCh0Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSarSensorCh0Sp.setAdapter(mSarSensorCh0Adapter);
        mSarSensorCh0Sp.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> mSarSensorCh1Adapter = ArrayAdapter.createFromResource(
            this, R.array.sar_sensor_state, R.layout.spinner_item_layout);
        mSarSensorCh1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSarSensorCh1Sp.setAdapter(mSarSensorCh1Adapter);
        mSarSensorCh1Sp.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> mSarSensorCh2Adapter = ArrayAdapter.createFromResource(
            this, R.array.sar_sensor_state, R.layout.spinner_item_layout);
        mSarSensorCh2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSarSensorCh2Sp.setAdapter(mSarSensorCh2Adapter);
        mSarSensorCh2Sp.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> mSarSensorCh3Adapter = ArrayAdapter.createFromResource(
            this, R.array.sar_sensor_state, R.layout.spinner_item_layout);
        mSarSensorCh3Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSarSensorCh3Sp.setAdapter(mSarSensorCh3Adapter);
        mSarSensorCh3Sp.setOnItemSelectedListener(this);

        mSendSarStateBt = (Button)findViewById(R.id.Button_send_bt_sar_state);
        mSendSarStateBt.setOnClickListener(this);
    }

    /**
     * The three fields are read only when the value message is handled, as hexadecimal.
     */
    private void initSarValueTestUi() {
        mBtSarValueTest = (LinearLayout)findViewById(R.id.LinearLayout_bt_sar_value_test);
        mBrEt = (EditText)findViewById(R.id.EditText_br_tx_power);
        mEdrEt = (EditText)findViewById(R.id.EditText_edr_tx_power);
        mBleEt = (EditText)findViewById(R.id.EditText_ble_tx_power);
        mSendSarValueBt = (Button)findViewById(R.id.Button_send_bt_sar_value);
        mSendSarValueBt.setOnClickListener(this);
    }

    /**
     * The scene test shows only the burst panel, and every other test mode shows the state and
     * value panels; example: BLE signaling (1) with MIMO (2) gives the BLE signaling title
     * followed by a space and the MIMO string.
     */
    private void setSarTestUi() {
        if (mBtSarTestMode == BT_Sar_Scene_Test_Mode)
        {
            mBtTxBrustLl.setVisibility(View.VISIBLE);
            mBtSarStateTest.setVisibility(View.GONE);
            mBtSarValueTest.setVisibility(View.GONE);
        }
        else
        {
            mBtTxBrustLl.setVisibility(View.GONE);
            mBtSarStateTest.setVisibility(View.VISIBLE);
            mBtSarValueTest.setVisibility(View.VISIBLE);
        }

        // The MIMO layout stays hidden in both branches; only SISO shows its chain layout and the
        // set button.
        if (mBtTxMode == BT_TX_SISO) {
            mSetChainAndAntBt.setVisibility(View.VISIBLE);
            mBtTxSiSoLl.setVisibility(View.VISIBLE);
            mBtTxMimoLl.setVisibility(View.GONE);
        } else {
            mSetChainAndAntBt.setVisibility(View.GONE);
            mBtTxMimoLl.setVisibility(View.GONE);
            mBtTxSiSoLl.setVisibility(View.GONE);
        }
        ActionBar mActionBar = getActionBar();
        if(mActionBar != null) {
            StringBuilder titleStr = new StringBuilder();
            // This is where mBleSarSignalingTest becomes true, before enterTestMode passes it on.
            if (mBtSarTestMode == Ble_Sar_Signaling_Test_Mode) {
                mBleSarSignalingTest = true;
                titleStr.append(getResources().getString(R.string.ble_sar_signaling_test));
            } else if (mBtSarTestMode == BT_Sar_Scene_Test_Mode) {
                titleStr.append(getResources().getString(R.string.bt_sar_non_signaling_test));
            } else {
                titleStr.append(getResources().getString(R.string.br_edr_sar_signaling_test));
            }
            titleStr.append(" ");
            if (mBtTxMode == BT_TX_SISO) {
                titleStr.append(getResources().getString(R.string.siso));
            } else if (mBtTxMode == BT_TX_MIMO) {
                titleStr.append(getResources().getString(R.string.mimo));
            }
            mActionBar.setTitle(titleStr.toString());
        }
    }

    /**
     * Returns false only when the disable request is refused, after closing the activity; a true
     * result after a disable request does not mean Bluetooth is off yet.
     */
    public boolean openBluetooth(Context context) {

        if (mAdapter.isEnabled()) {
            if (!mAdapter.disable()) {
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
     * A null adapter counts as closed, and otherwise the result is that of the disable request.
     */
    public boolean closeBluetooth(Context context) {

        if (null == mAdapter) {
            Utils.logw(TAG, "closeBluetooth mAdapter==null");
            return true;
        }

        if (mAdapter.isEnabled()) {
            Utils.logd(TAG, "closeBluetooth() todo: disable()");
            return mAdapter.disable();
        }

        return true;
    }

    /**
     * Returns true when Wi-Fi is already off or no WifiManager is available; otherwise returns
     * whether the turn-off request was accepted.
     */
    public boolean closeWifi(Context context) {

        WifiManager mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        if (null != mWifiManager) {

            if (mWifiManager.isWifiEnabled()) {
                Utils.logw(TAG, "closeWifi() todo: setWifiEnabled()");
                showToast(R.string.wifi_close_ing, Toast.LENGTH_SHORT);
                return mWifiManager.setWifiEnabled(false);
            }
        }

        return true;
    }

    /**
     * Sets up the wake lock and model_test property on the calling thread, then runs the blocking
     * entry call on a new thread and hands its result to the handler as ENTER_RESULT; it always
     * returns true, and each call starts another thread.
     */
    public boolean enterTestMode(Context context) {

        showToast(R.string.test_mode_entering, Toast.LENGTH_SHORT);
        TestModeUtils.acquirePartialWakeLock(mPartialWakeLock);
        SystemProperties.set("persist.sys.bt.model_test", "true");
        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                // The BLE flag must already be set by setSarTestUi, which runs in onCreate before
                // any entry path.
                int ans = mTestModeUtils.enterBtSarTestMode(mBleSarSignalingTest);
                Utils.logd(TAG, "enterTestMode ans: " + ans);
                Message msg = mHandler.obtainMessage(ENTER_RESULT, ans, -1);
                msg.sendToTarget();
            }
        };
        // A plain unnamed thread per entry attempt; nothing here waits for it or stops it.
        Thread thread = new Thread(null, runnable);
        thread.start();
        return true;
    }

    /**
     * Unlike entry, this runs synchronously on the calling thread and returns true only when
     * quitTestMode answers 0.
     */
    public boolean quitTestMode(Context context) {

        showToast(R.string.test_mode_exiting, Toast.LENGTH_SHORT);
        TestModeUtils.releasePartialWakeLock(mPartialWakeLock);
        SystemProperties.set("persist.sys.bt.model_test", "false");
        int ans = mTestModeUtils.quitTestMode();
        Utils.logd(TAG, "quitTestMode ans: " + ans);

        return ans == 0;
    }

    /**
     * Always uses this activity as the context, so toasts shown from the handler and receivers
     * follow its lifetime.
     */
    private void showToast(int resId, int duration) {

        Toast.makeText(this, resId, duration).show();
    }

    // Mode index: 1 for BT, +8 with cellular, +2/+4/+6 for 2.4G/5G/both Wi-Fi, +1 for head (receiver on)
    private int getSarMode(boolean isBluetoothTx, boolean isCellularTx, boolean is2gWifiTx,
            boolean is5gWifiTx, boolean isReceiverOn) {

        int sarMode = BT_SAR_MODE_OFF;

        Utils.logd(TAG, "getSarMode() isBluetoothTx: " + isBluetoothTx + ", isCellularTx: "
                + isCellularTx + ", is2gWifiTx: " + is2gWifiTx + ", is5gWifiTx: " + is5gWifiTx
                + ", isReceiverOn: " + isReceiverOn);

        // Example: BT with cellular, 2.4 GHz Wi-Fi and receiver on gives 1 + 8 + 2 + 1 = 12,
        // BT_WWAN_2GWifi_HEAD_SAR_MODE; without BT the result stays 0 whatever the other flags
        // are.
        if (isBluetoothTx) {

            sarMode += BT_BODY_SAR_MODE;

            if (isCellularTx) {
                sarMode += BT_WWAN_BODY_SAR_MODE - BT_BODY_SAR_MODE;
            }

            // Both Wi-Fi bands together add 6 rather than 2 + 4, so the three cases must stay
            // exclusive.
            if (is2gWifiTx && is5gWifiTx) {
                sarMode += BT_2GWifi_5GWIFI_BODY_SAR_MODE - BT_BODY_SAR_MODE;
            } else if (is2gWifiTx) {
                sarMode += BT_2GWifi_BODY_SAR_MODE - BT_BODY_SAR_MODE;
            } else if (is5gWifiTx) {
                sarMode += BT_5GWIFI_BODY_SAR_MODE - BT_BODY_SAR_MODE;
            }

            if (isReceiverOn) {
                sarMode += BT_HEAD_SAR_MODE - BT_BODY_SAR_MODE;
            }
        }

        Utils.logd(TAG, "getSarMode() sarMode: " + sarMode);

        return sarMode;
    }


    // b[0~3]---region
    // b[4]---isHeadSar
    // b[5]---isBtTx
    // b[6]---is2gWifiTx
    // b[7]---is5gWifiTx
    // b[8]---isCellularTx
    // b[9]---is Folded
    // b[10~13]---Sar Sensor[CH0~CH3]

    private enum SarBit {
        /**
         * Each constant's value is the shift of its flag in the SAR word; region marks the low end
         * of a four-bit field rather than a single flag.
         */
        region(0), isHeadSar(4), isBtTx(5), is2gWifiTx(6), is5gWifiTx(7),
        isCellularTx(8), isFolded(9), isSarSensorCH0Near(10), isSarSensorCH1Near(11),
        isSarSensorCH2Near(12), isSarSensorCH3Near(13);

        private int mBit;

        SarBit(int bit) {
            mBit = bit;
        }
    }

    /**
     * Example: region 1, cellular on, 2.4 GHz connected, earpiece closed, unfolded and only CH1
     * near sets bits 5, 6, 8 and 11, which is 2400, and ORing region 1 gives 2401.
     */
    private int calculateSarState() {

        boolean isCellularTx = mCellDataState == CELL_DARA_ON;

        boolean is2gWifiTx = m2_4GWifiConnectState == WIFI_2_4GHZ_CONNECTED;

        boolean is5gWifiTx = m5GWifiConnectState == WIFI_5GHZ_CONNECTED;

        boolean isReceiverOn = mEarPieceOpenState == EARPIECE_OPENED;

        boolean isFolded = mFoldState == FOLDED;

        boolean isSarSensorCh0Near = (mSarSensorCh0State == NEAR);

        boolean isSarSensorCh1Near = (mSarSensorCh1State == NEAR);

        boolean isSarSensorCh2Near = (mSarSensorCh2State == NEAR);

        boolean isSarSensorCh3Near = (mSarSensorCh3State == NEAR);

        int sarState = 0;

        // Assume that BT TX is enabled
        sarState |= 1 << SarBit.isBtTx.mBit;

        // Each flag below sets at most one bit, so repeated calls give the same word for the same
        // spinner positions.
        if (isCellularTx) {
            sarState |= 1 << SarBit.isCellularTx.mBit;
        }

        if (is2gWifiTx) {
            sarState |= 1 << SarBit.is2gWifiTx.mBit;
        }

        if (is5gWifiTx) {
            sarState |= 1 << SarBit.is5gWifiTx.mBit;
        }

        if (isReceiverOn) {
            sarState |= 1 << SarBit.isHeadSar.mBit;
        }

        if (isFolded) {
            sarState |= 1 << SarBit.isFolded.mBit;
        }

        // With the receiver open the head bit is set and all sensor bits are left clear, so both
        // never appear together in the word.
        if (isReceiverOn) {
            Utils.logd(TAG, "calculateSarState() receiver on, ignore sar sensor");
        } else {
            if (isSarSensorCh0Near) {
                sarState |= 1 << SarBit.isSarSensorCH0Near.mBit;
            }
            if (isSarSensorCh1Near) {
                sarState |= 1 << SarBit.isSarSensorCH1Near.mBit;
            }
            if (isSarSensorCh2Near) {
                sarState |= 1 << SarBit.isSarSensorCH2Near.mBit;
            }
            if (isSarSensorCh3Near) {
                sarState |= 1 << SarBit.isSarSensorCH3Near.mBit;
            }
        }

        // calculate region
        int newSarState = (sarState | (mRegionState << SarBit.region.mBit));

        // The region is ORed in unshifted; a region position above 15 would spill into the head
        // bit, which is why it must stay within four bits.
        Utils.logd(TAG, "calculateSarState() newSarState: " + Integer.toBinaryString(newSarState));

        return newSarState;
    }

    /**
     * Called for every spinner wired to this activity; each case copies the raw position into a
     * field, so the meaning of each position comes from the order of the items in its array
     * resource.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        switch(parent.getId()) {
            case R.id.Spinner_cell_network:
                mCellDataState = position;
                Utils.logd(TAG, "CellNetWork enable state changed, mCellDataState: " + mCellDataState);
                break;

            case R.id.Spinner_2_4ghz_wifi:
                m2_4GWifiConnectState = position;
                Utils.logd(TAG, "2.4G wifi connection state changed, m2_4GWifiConnectState: "
                        + m2_4GWifiConnectState);
                break;

            case R.id.Spinner_5ghz_wifi:
                m5GWifiConnectState = position;
                Utils.logd(TAG, "5G wifi connection state changed, m5GWifiConnectState: "
                        + m5GWifiConnectState);
                break;

            case R.id.Spinner_earpiece:
                mEarPieceOpenState = position;
                Utils.logd(TAG, "earpiece open state changed, mEarPieceOpenState: "
                        + mEarPieceOpenState);
                break;
            case R.id.Spinner_region_state:
                mRegionState = position;
                Utils.logd(TAG, "region state changed, mRegionState: "
                        + mRegionState);
                break;
            case R.id.Spinner_fold_state:
                mFoldState = position;
                Utils.logd(TAG, "fold state changed, mFoldState: "
                        + mFoldState);
                break;

            case R.id.Spinner_sar_sensor_ch0:
                mSarSensorCh0State = position;
                Utils.logd(TAG, "Sar Sensor Ch0 state changed, mSarSensorCh0State: "
                        + mSarSensorCh0State);
                break;
            case R.id.Spinner_sar_sensor_ch1:
                mSarSensorCh1State = position;
                Utils.logd(TAG, "Sar Sensor Ch1 state changed, mSarSensorCh1State: "
                        + mSarSensorCh1State);
                break;
            case R.id.Spinner_sar_sensor_ch2:
                mSarSensorCh2State = position;
                Utils.logd(TAG, "Sar Sensor Ch2 state changed, mSarSensorCh2State: "
                        + mSarSensorCh2State);
                break;
            case R.id.Spinner_sar_sensor_ch3:
                mSarSensorCh3State = position;
                Utils.logd(TAG, "Sar Sensor Ch3 state changed, mSarSensorCh3State: "
                        + mSarSensorCh3State);
                break;

            case R.id.Spinner_chain0:
               mChain0Ant = position;
               Utils.logd(TAG, "onItemSelected: Chain0 Ant: " + mChain0Ant);
               break;
            case R.id.Spinner_chain1:
               mChain1Ant = position;
               Utils.logd(TAG, "onItemSelected: Chain1 Ant: " + mChain1Ant);
               break;
            // Changing the chain rebuilds the antenna spinner's adapter: chain 1 gets chain 1's
            // antenna list, any other position gets chain 0's.
            case R.id.Spinner_chain:
               mChain = position;
               Utils.logd(TAG, "onItemSelected: Chain: " + mChain);
               ArrayAdapter<CharSequence> mChainAntAdapter = null;
               if (mChain == CHAIN_1) {
                  mChainAntAdapter = ArrayAdapter.createFromResource(this, R.array.chian1_ant,
                         R.layout.spinner_item_layout);
               } else {
                   mChainAntAdapter = ArrayAdapter.createFromResource(this, R.array.chian0_ant,
                           R.layout.spinner_item_layout);
               }
               mChainAntAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
               mChainAntSp.setAdapter(mChainAntAdapter);
               break;
            case R.id.Spinner_ant:
               mChainAnt = position;
               Utils.logd(TAG, "onItemSelected: Ant: " + mChainAnt);
               break;
            default:
                Utils.logd(TAG, "invalid view");
                break;
        }
    }

    /**
     * Nothing is cleared when a spinner loses its selection; the last stored position stays in
     * effect.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    /**
     * Decodes a packed SAR word back into readable text for the log only; the word itself is what
     * gets sent. Example: 2401 reads as BT, cellular and 2.4 GHz with no head bit, so mode 1 + 8 +
     * 2 = 11 (BT_WWAN_2GWifi_BODY_SAR_MODE), region IN, unfolded, and CH1 near.
     */
    private String getSarStateName(int sarState) {

        // Each flag is taken by shifting its bit to position 0 and masking with 1.
        boolean isBtTx = ((sarState >> SarBit.isBtTx.mBit) & 0x0001) == 1;
        boolean is2gWifiTx = ((sarState >> SarBit.is2gWifiTx.mBit) & 0x0001) == 1;
        boolean is5gWifiTx = ((sarState >> SarBit.is5gWifiTx.mBit) & 0x0001) == 1;
        boolean isCellularTx = ((sarState >> SarBit.isCellularTx.mBit) & 0x0001) == 1;
        boolean isReceiverOn = ((sarState >> SarBit.isHeadSar.mBit) & 0x0001) == 1;

        // Same four-bit field that calculateSarState fills from the region spinner.
        int sarRegion = sarState & 0x000f; //b[0~3]
        // The bit is inverted because a set bit 9 means folded while FOLDED is 0; a clear bit
        // gives 1, UNFOLDED.
        int foldState = (~(sarState >> SarBit.isFolded.mBit)) & 0x0001; //0:Folded, 1:UnFolded

        // Sar sensor state per channel: Far[0], Near[1]
        int sarSensorCh0State = (sarState >> SarBit.isSarSensorCH0Near.mBit) & 0x0001;
        int sarSensorCh1State = (sarState >> SarBit.isSarSensorCH1Near.mBit) & 0x0001;
        int sarSensorCh2State = (sarState >> SarBit.isSarSensorCH2Near.mBit) & 0x0001;
        int sarSensorCh3State = (sarState >> SarBit.isSarSensorCH3Near.mBit) & 0x0001;

        StringBuilder strBuilder = new StringBuilder();
        // The mode is recomputed from the decoded flags, so the sensor, fold and region bits play
        // no part in it.
        int sarMode = getSarMode(isBtTx, isCellularTx, is2gWifiTx, is5gWifiTx, isReceiverOn);

        switch (sarMode) {
            case BT_SAR_MODE_OFF:
                strBuilder.append("sarMode[BT_SAR_MODE_OFF]");
                break;

            case BT_BODY_SAR_MODE:
                strBuilder.append("sarMode[BT_BODY_SAR_MODE]");
                break;

            case BT_HEAD_SAR_MODE:
                strBuilder.append("sarMode[BT_HEAD_SAR_MODE]");
                break;

            case BT_2GWifi_BODY_SAR_MODE:
                strBuilder.append("sarMode[BT_2GWifi_BODY_SAR_MODE]");
                break;

            case BT_2GWifi_HEAD_SAR_MODE:
                strBuilder.append("sarMode[BT_2GWifi_HEAD_SAR_MODE]");
                break;

            case BT_5GWIFI_BODY_SAR_MODE:
                strBuilder.append("sarMode[BT_5GWIFI_BODY_SAR_MODE]");
                break;

            case BT_5GWIFI_HEAD_SAR_MODE:
                strBuilder.append("sarMode[BT_5GWIFI_HEAD_SAR_MODE]");
                break;

            case BT_2GWifi_5GWIFI_BODY_SAR_MODE:
                strBuilder.append("sarMode[BT_2GWifi_5GWIFI_BODY_SAR_MODE]");
                break;

            case BT_2GWifi_5GWIFI_HEAD_SAR_MODE:
                strBuilder.append("sarMode[BT_2GWifi_5GWIFI_HEAD_SAR_MODE]");
                break;

            case BT_WWAN_BODY_SAR_MODE:
                strBuilder.append("sarMode[BT_WWAN_BODY_SAR_MODE]");
                break;

            case BT_WWAN_HEAD_SAR_MODE:
                strBuilder.append("sarMode[BT_WWAN_HEAD_SAR_MODE]");
                break;

            case BT_WWAN_2GWifi_BODY_SAR_MODE:
                strBuilder.append("sarMode[BT_WWAN_2GWifi_BODY_SAR_MODE]");
                break;

            case BT_WWAN_2GWifi_HEAD_SAR_MODE:
                strBuilder.append("sarMode[BT_WWAN_2GWifi_HEAD_SAR_MODE]");
                break;

            case BT_WWAN_5GWIFI_BODY_SAR_MODE:
                strBuilder.append("sarMode[BT_WWAN_5GWIFI_BODY_SAR_MODE]");
                break;

            case BT_WWAN_5GWIFI_HEAD_SAR_MODE:
                strBuilder.append("sarMode[BT_WWAN_5GWIFI_HEAD_SAR_MODE]");
                break;

             case BT_WWAN_2GWifi_5GWIFI_BODY_SAR_MODE:
                strBuilder.append("sarMode[BT_WWAN_2GWifi_5GWIFI_BODY_SAR_MODE]");
                break;

             case BT_WWAN_2GWifi_5GWIFI_HEAD_SAR_MODE:
                strBuilder.append("sarMode[BT_WWAN_2GWifi_5GWIFI_HEAD_SAR_MODE]");
                break;

             default:
                strBuilder.append("sarMode[UNKNOWN]");
                break;
        }

        // Region values 5 to 15 fit in the field but have no name and print as UNKNOWN.
        switch (sarRegion) {
            case REGION_CHINA:
                strBuilder.append(", region[CN]");
                break;

            case REGION_INDIA:
                strBuilder.append(", region[IN]");
                break;

            case REGION_EUROPE:
                strBuilder.append(", region[EU]");
                break;

            case REGION_FCC:
                strBuilder.append(", region[FCC]");
                break;

            case REGION_CE:
                strBuilder.append(", region[CE]");
                break;

            default:
                strBuilder.append(", region[UNKNOWN]");
                break;
        }

        switch (foldState) {
            case FOLDED:
                strBuilder.append(", foldState[FOLDED]");
                break;

            case UNFOLDED:
                strBuilder.append(", foldState[UNFOLDED]");
                break;
            default:
                strBuilder.append(", foldState[UNKNOWN]");
        }

        // Each channel's value is one masked bit, so only FAR or NEAR can appear.
        strBuilder.append(", SarSensor[");

         switch (sarSensorCh0State) {
            case FAR:
                strBuilder.append("(CH0:FAR)");
                break;

            case NEAR:
                strBuilder.append("(CH0:NEAR)");
                break;

         default:
             strBuilder.append("(CH0:UNKNOWN)");
                break;
         }

         switch (sarSensorCh1State) {
            case FAR:
               strBuilder.append("(CH1:FAR)");
               break;

            case NEAR:
               strBuilder.append("(CH1:NEAR)");
               break;

            default:
               strBuilder.append("(CH1:UNKNOWN)");
               break;
        }
        switch (sarSensorCh2State) {
            case FAR:
               strBuilder.append("(CH2:FAR)");
               break;

            case NEAR:
               strBuilder.append("(CH2:NEAR)");
               break;

            default:
               strBuilder.append("(CH2:UNKNOWN)");
                break;
        }

        switch (sarSensorCh3State) {
            case FAR:
               strBuilder.append("(CH3:FAR)");
               break;

            case NEAR:
               strBuilder.append("(CH3:NEAR)");
               break;

            default:
               strBuilder.append("(CH3:UNKNOWN)");
               break;
       }
        strBuilder.append("]");

        return strBuilder.toString();
    }

    /**
     * Only queues the message; the spinner fields are read and packed when the handler runs it.
     */
    private void processSarStateTest() {
        if (!isEnterTestMode) {
            showToast(R.string.test_mode_enter_fail, Toast.LENGTH_SHORT);
            return;
        }
        mHandler.sendEmptyMessage(MSG_HCI_VENDOR_SAR_STATE_CMD);
    }

    /**
     * The hex fields are validated and parsed on the handler, not here.
     */
    private void processSarValueTest() {
        if (!isEnterTestMode) {
            showToast(R.string.test_mode_enter_fail, Toast.LENGTH_SHORT);
            return;
        }
        mHandler.sendEmptyMessage(MSG_HCI_VENDOR_SAR_VALUE_CMD);
    }

    /**
     * Timeline: HCI reset at 0 ms, dual TX or ASD at 1500 ms (neither in the default mode), RX
     * burst config at 2000 ms and the RX burst test at 2500 ms.
     */
    private void processTxTestBegin() {
        if (!isEnterTestMode) {
            showToast(R.string.test_mode_enter_fail, Toast.LENGTH_SHORT);
            return;
        }
        // The reset comes first so the later chain and burst commands start from a reset
        // controller.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_HCI_RESET), 0);
        if (mBtTxMode == BT_TX_MIMO) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DUAL_TX_CMD), DELAY_AFTER_FIRST_INIT);
        } else if (mBtTxMode == BT_TX_SISO) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ASD_CMD), DELAY_AFTER_FIRST_INIT);
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RX_BURST_CONFIG), DELAY_AFTER_FIRST_INIT + DELAY_BETWEENT_CMDS);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RX_BURST_TEST), DELAY_AFTER_FIRST_INIT + 2 * DELAY_BETWEENT_CMDS);
    }

    /**
     * Timeline: burst stats at 0 ms, HCI reset at 500 ms, dual TX or ASD at 1000 ms (neither in
     * the default mode), and the TX burst test at 1500 ms.
     */
    private void processTxTestContinue() {
        if (!isEnterTestMode) {
            showToast(R.string.test_mode_enter_fail, Toast.LENGTH_SHORT);
            return;
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RX_BURST_STATS), 0);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_HCI_RESET), DELAY_BETWEENT_CMDS);
        if (mBtTxMode == BT_TX_MIMO) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DUAL_TX_CMD), 2 * DELAY_BETWEENT_CMDS);
        } else if (mBtTxMode == BT_TX_SISO) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ASD_CMD), 2 * DELAY_BETWEENT_CMDS);
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TX_BURST_TEST), 3 * DELAY_BETWEENT_CMDS);
    }

    /**
     * Reads the checkbox and channel at send time, then sends hopping, channel, power, pattern and
     * the mapped test type; example: a channel text of "85" shows the invalid-input toast, resets
     * to 39, and the command still goes out on channel 39.
     */
    private void processRxOnlyBurstTestMsg() {
        mCheckHopping = mCheckBoxEnableHopping.isChecked();
        try {
            mCurrentChannel = Integer.parseInt(mEditTextChannel.getText().toString());
        } catch (NumberFormatException e) {
            // Non-numeric or empty input is treated as out of range
            mCurrentChannel = -1;
        }
        // Out-of-range input does not stop the command; it is replaced by 39 and the field is
        // rewritten to show it.
        if ((mCurrentChannel < 0) || (mCurrentChannel >79)) {
            Toast.makeText(this, R.string.bt_text_input_invalid, Toast.LENGTH_LONG).show();
            mCurrentChannel = 39;
            mEditTextChannel.setText(""+mCurrentChannel);
        }
        if (mCheckHopping) {
            mEnableHopping = 1;
        } else {
            mEnableHopping = 0;
        }
        Utils.logd(TAG, "processRxOnlyBurstTestMsg: " +
            "mEnableHopping:" + mEnableHopping + "," +
            "mCurrentPower:" + mCurrentPower + "," +
            "mCurrentPattern:" + mCurrentPattern + "," +
            "mTransmitType[mCurrentTestType]:" + mTransmitType[mCurrentTestType]);
        // Power and pattern are sent as raw spinner positions, while the test type goes through
        // mTransmitType.
        mTestModeUtils.sendRxOnlyBurstCmd(
            mEnableHopping,mCurrentChannel,mCurrentPower,mCurrentPattern,
            mTransmitType[mCurrentTestType]);
    }

    /**
     * Same input handling as the RX burst message but ends in the TX burst command; example: an
     * empty channel field becomes -1, is caught by the range check and is sent as 39.
     */
    private void processTxOnlyBurstTestMsg() {
        mCheckHopping = mCheckBoxEnableHopping.isChecked();
        try {
            mCurrentChannel = Integer.parseInt(mEditTextChannel.getText().toString());
        } catch (NumberFormatException e) {
            // Non-numeric or empty input is treated as out of range
            mCurrentChannel = -1;
        }
        // Rewriting the field means the next message in the schedule parses 39 and passes the
        // check.
        if ((mCurrentChannel < 0) || (mCurrentChannel >79)) {
            Toast.makeText(this, R.string.bt_text_input_invalid, Toast.LENGTH_LONG).show();
            mCurrentChannel = 39;
            mEditTextChannel.setText(""+mCurrentChannel);
        }
        if (mCheckHopping) {
            mEnableHopping = 1;
        } else {
            mEnableHopping = 0;
        }
        Utils.logd(TAG, "processTxOnlyBurstTestMsg: " +
            "mEnableHopping:" + mEnableHopping + "," +
            "mCurrentPower:" + mCurrentPower + "," +
            "mCurrentPattern:" + mCurrentPattern + "," +
            "mTransmitType[mCurrentTestType]:" + mTransmitType[mCurrentTestType]);
        mTestModeUtils.sendTxOnlyBurstCmd(
            mEnableHopping,mCurrentChannel,mCurrentPower,mCurrentPattern,
            mTransmitType[mCurrentTestType]);
    }

    /**
     * The button text colours mark the step last chosen: blue for the current step, grey for steps
     * already passed, black for those still ahead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Button_send_bt_sar_state:
                Utils.logd(TAG, "onClick: send sar backoff state");
                processSarStateTest();
            break;

            case R.id.Button_send_bt_sar_value:
                Utils.logd(TAG, "onClick: send sar backoff value");
                processSarValueTest();
            break;
            // The colour change happens even when the test-mode check in processTxTestBegin then
            // refuses to run.
            case R.id.button_test_begin:
                Utils.logd(TAG, "onClick: test button_test_begin");
                mButtonTestBegin.setTextColor(Color.BLUE);
                mButtonTestContinue.setTextColor(Color.BLACK);
                mButtonTestEnd.setTextColor(Color.BLACK);
                processTxTestBegin();
            break;
            // Continue expects a Begin before it, since it asks for burst stats first.
            case R.id.button_test_continue:
                Utils.logd(TAG, "onClick: test button_test_continue");
                mButtonTestContinue.setTextColor(Color.BLUE);
                mButtonTestBegin.setTextColor(Color.GRAY);
                mButtonTestEnd.setTextColor(Color.BLACK);
                processTxTestContinue();
            break;
            // The removal loop runs before the reset so no queued step can fire after End.
            case R.id.button_test_end:
                Utils.logd(TAG, "onClick: test button_test_end");
                mButtonTestEnd.setTextColor(Color.BLUE);
                mButtonTestBegin.setTextColor(Color.GRAY);
                mButtonTestContinue.setTextColor(Color.GRAY);
                // End drops the steps still scheduled from Begin or Continue, MSG_HCI_RESET to
                // MSG_ASD_CMD, and sends a plain HCI reset.
                for (int what = MSG_HCI_RESET; what <= MSG_ASD_CMD; what++) {
                    mHandler.removeMessages(what);
                }
                setBtTxDefault();
            break;
            // Reapplies the launch TX mode with the current chain and antenna choice; without a
            // successful entry it only shows the failure toast.
            case R.id.set_bt_tx_mode:
                Utils.logd(TAG, "onClick: set bt tx mode");
                setChainAndAnt();
            break;
            default:
                break;
        }
    }
}
