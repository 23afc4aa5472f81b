/*
 * Runs a test screen where buttons toggle three Wi‑Fi jobs and a Bluetooth carrier test. Clicks on
 * the main thread post a code to mHandler, and a shared background thread does the work. That work
 * posts the same codes back to mMainHandler to relabel buttons, and MSG_SHOW_MSG to redraw the
 * accumulated testMsg. The aging job alternates setWsaMode between 0 and 1 on a scheduled executor
 * until the button, an elapsed-time alarm or onDestroy sends MSG_STOP_WSA_AGING. The 2g and 5g
 * transmit jobs put the driver into FTM mode and send myftm command lines; each Wi‑Fi call uses
 * the IOplusWifiService HAL when getOplusWifiService finds one and OplusWifiManager otherwise.
 */
package com.oplus.bttestmode;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.wifi.V1_0.WifiStatusCode;
import android.net.wifi.OplusWifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IHwBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.NoSuchElementException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import vendor.oplus.hardware.wifi.V1_1.IOplusWifiService;

public class WifiWsaAgingActivity extends Activity {
    private static final String TAG = "WifiWsaAgingActivity";
    private static final String WIFI_WSA_MODE = "wifi_wsa_mode";
    private static final String WIFI_WSA_MAIN_ANT = "Main ANT";
    private static final String WIFI_WSA_SECONDARY_ANT = "Secondary ANT";
    private static final String WIFI_WSA_AUTO = "Auto";

    /**
     * Button labels are set both at click time and by mMainHandler once the background job has
     * run, so the text ends up matching what the job did.
     */
    private static final String BUTTON_AGING_START_TXT = "ANT switch start";
    private static final String BUTTON_AGING_STOP_TXT = "ANT switch stop";

    private static final String BUTTON_2G_TX_START_TXT = "2g wlan tx start";
    private static final String BUTTON_2G_TX_STOP_TXT = "2g wlan tx stop";

    private static final String BUTTON_5G_TX_START_TXT = "5g wlan tx start";
    private static final String BUTTON_5G_TX_STOP_TXT = "5g wlan tx stop";

    /**
     * These codes are shared by mHandler, which runs the job, and mMainHandler, which relabels the
     * matching button; only mMainHandler handles MSG_SHOW_MSG.
     */
    private static final int MSG_START_WSA_AGING = 1;
    private static final int MSG_STOP_WSA_AGING = 2;
    private static final int MSG_START_2G_WLAN_TX = 3;
    private static final int MSG_STOP_2G_WLAN_TX = 4;
    private static final int MSG_START_5G_WLAN_TX = 5;
    private static final int MSG_STOP_5G_WLAN_TX = 6;
    private static final int MSG_SHOW_MSG = 11;

    /**
     * These toggle flags flip on each click, and the new value decides whether a start or stop
     * code is posted. startAgingTest and stopAgingTest also write mStarted, so after the alarm
     * stops a run the next click starts a new one.
     */
    private boolean mStarted = false;
    private boolean m2gTxStarted = false;
    private boolean m5gTxStarted = false;

    /**
     * The aging length is in hours as typed; startAgingTest turns it into milliseconds for the
     * stop alarm.
     */
    private long mTargetTime;
    /**
     * This is the delay in ms from the end of one antenna switch to the start of the next, and it
     * must be above 0 for a run to start.
     */
    private int mInterval;
    private int mAgingCount;
    /**
     * The value placed after -p in both transmit commands is read from the power field on each
     * start click and is 0 when the text is not a number.
     */
    private int mTxPower;
    /**
     * This holds the next mode passed to setWsaMode, alternating 0, 1, 0 and so on. It is not
     * reset between runs, so a new run continues from where the last one stopped.
     */
    private int mChainMode = 0;

    private OplusWifiManager mOplusWifiManager;
    /**
     * Progress text is appended here from the handler thread and the executor thread, and each
     * MSG_SHOW_MSG shows the whole buffer. clearTestMsg replaces it at each transmit start.
     */
    private StringBuffer testMsg = new StringBuffer("Test result:\n");
    /**
     * getOplusWifiService fetches this again before each use; null makes calls fall back to
     * mOplusWifiManager, and the death recipient clears it under mLock.
     */
    private IOplusWifiService mOplusWifiService = null;
    private Object mLock = new Object();
    /**
     * Because this is static, the thread is created and started once per process, and later
     * instances of the activity attach new handlers to its looper.
     */
    private static HandlerThread mHandlerThread;
    private Handler mHandler;
    private Handler mMainHandler;
    private AlarmManager mAlarmManager;
    /**
     * This is true from scheduleAgingTimer until cancelAgingTimer, so a cancel is only issued when
     * an alarm was armed.
     */
    private boolean mTimerSet = false;
    /**
     * This is the executor of the current aging run, or null when no run is active.
     */
    private ScheduledExecutorService mAgingExecutorService;
    ArrayAdapter<CharSequence> adapter;
    private ProgressDialog mProgress = null;

    /* bt */
    private static int[] mTransmitType = { 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D };
    private TestModeUtils mTestModeUtils = null;
    private BluetoothAdapter mAdapter = null;

    private Button mButtonTestBegin = null;
    private Button mButtonTestEnd = null;
    private TextView mTextTestResult = null;
    private TextView mTextReceivedResult = null;

    /* Spinner View */
    Spinner mSpinnerPower;
    Spinner mSpinnerChannle;
    Spinner mSpinnerTestType;
    private EditText mEditTextChannel;
    /**
     * Spinner positions are stored as they stand. mCurrentPower is sent directly as the power
     * value, and 9 preselects the tenth item. mCurrentTestType indexes mTransmitType, so the type
     * array resource may have at most ten items.
     */
    private int mCurrentPower = 9;
    /**
     * The channel is checked against 0 to 79 on each begin click, and 1 is both the start value
     * and the value used after bad input.
     */
    private int mCurrentChannel = 1;
    private int mCurrentTestType = 0;
    private String mBtSocType = null;

    private EditText wsa_time_edit;
    private EditText wsa_interval_edit;
    private EditText wsa_txpower_edit;
    private TextView wsa_result;
    private Button btn;
    private Button btn_2g_wlan_tx;
    private Button btn_5g_wlan_tx;

    /**
     * This keeps Bluetooth off while the screen exists. When the adapter turns on it is disabled
     * again and a message resource is shown. When it reaches off, the wait dialog from onResume is
     * dismissed and the status text is cleared.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_BLE_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                Utils.logd(TAG, "ACTION_STATE_CHANGED state: " + state);
                if (BluetoothAdapter.STATE_OFF == state) {

                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    mTextTestResult.setText(" ");
                } else if (BluetoothAdapter.STATE_ON == state) {
                    mAdapter.disable();
                    mTextTestResult.setText(R.string.bt_should_be_close);
                }
            }
        }
    };

    /**
     * This runs when the linked service's binder dies; clearing the field sends calls through
     * OplusWifiManager until getOplusWifiService finds the service again.
     */
    private final IHwBinder.DeathRecipient mOplusWifiDeathRecipient =
            new IHwBinder.DeathRecipient() {
                @Override
                public void serviceDied(long cookie) {
                    Log.d(TAG, "IOplusWifi died: cookie=" + cookie);
                    synchronized (mLock) {
                        mOplusWifiService = null;
                    }
                }
            };

    /**
     * Because mHandler is passed to set(), this runs on the background thread and queues the same
     * stop code as the button does.
     */
    private final AlarmManager.OnAlarmListener mStopAgingTimerListener = new AlarmManager.OnAlarmListener() {
        @Override
        public void onAlarm() {
            mHandler.sendEmptyMessage(MSG_STOP_WSA_AGING);
        }
    };

    /**
     * This arms a one-shot alarm delay ms ahead on the elapsed-time clock, which keeps counting
     * through sleep and wakes the device when the alarm is due.
     */
    private void scheduleAgingTimer(long delay) {
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delay,
                    "WSA_AGING", mStopAgingTimerListener, mHandler);
        mTimerSet = true;
    }

    /**
     * A second call, or a call with no alarm armed, does nothing.
     */
    private void cancelAgingTimer() {
        if (mTimerSet) {
            mAlarmManager.cancel(mStopAgingTimerListener);
            mTimerSet = false;
        }
    }

    /**
     * This builds the views, registers the Bluetooth receiver, wires the three Wi‑Fi buttons and
     * creates both handlers. The click listeners refer to mHandler, which is only assigned further
     * down; clicks are dispatched by the main looper after this method returns, so it is set by
     * then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.xml.wifi_wsa_aging);
        Context context = getApplicationContext();
        mOplusWifiManager = new OplusWifiManager(context);

        initView();
        // mbtHandler is a field initialized when the object is constructed, so it already exists
        // here.
        mTestModeUtils = new TestModeUtils(mbtHandler);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_BLE_STATE_CHANGED);
        // The receiver is removed again in onDestroy.
        registerReceiver(mBroadcastReceiver, filter);


        wsa_time_edit = (EditText)findViewById(R.id.wsa_count_edit);
        wsa_interval_edit = (EditText)findViewById(R.id.wsa_interval_edit);
        wsa_txpower_edit = (EditText)findViewById(R.id.wsa_txpower_edit);

        wsa_result = (TextView)findViewById(R.id.wsa_result_view);
        // This lets the result view scroll as testMsg grows.
        wsa_result.setMovementMethod(ScrollingMovementMethod.getInstance());

        btn = (Button)findViewById(R.id.wsa_aging_btn);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // The flag is flipped first and the new value is acted on: true starts a run and
                // false stops one.
                mStarted = !mStarted;
                if (mStarted) {
                    Log.d(TAG, "start aging");
                    String count = wsa_time_edit.getText().toString();
                    String inter = wsa_interval_edit.getText().toString();
                    // Both fields go through parseStringToInt, so empty or non-numeric text
                    // becomes 0. For example, an interval of "abc" gives 0 and is refused below.
                    mTargetTime = parseStringToInt(count);
                    mInterval = parseStringToInt(inter);
                    // The switches need a positive interval, so none starts.
                    if (mInterval <= 0) {
                        showToast(R.string.bt_text_input_invalid, Toast.LENGTH_SHORT);
                        mStarted = false;
                        return;
                    }
                    mHandler.sendEmptyMessage(MSG_START_WSA_AGING);
                    btn.setText(BUTTON_AGING_STOP_TXT);
                } else {
                    Log.d(TAG, "stop aging");
                    mHandler.sendEmptyMessage(MSG_STOP_WSA_AGING);
                    btn.setText(BUTTON_AGING_START_TXT);
                }
            }
        });

        btn_2g_wlan_tx = (Button)findViewById(R.id.wsa_2g_tx_btn);
        btn_2g_wlan_tx.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // The 2g button uses the same toggle scheme, but its label changes only when the
                // background job posts back through mMainHandler.
                m2gTxStarted = !m2gTxStarted;
                if (m2gTxStarted) {
                    Log.d(TAG, "start 2g wlan tx");
                    String txpower = wsa_txpower_edit.getText().toString();
                    // For example, "15" builds -p 15, and an empty field builds -p 0.
                    mTxPower = parseStringToInt(txpower);
                    mHandler.sendEmptyMessage(MSG_START_2G_WLAN_TX);
                } else {
                    Log.d(TAG, "stop 2g wlan tx");
                    mHandler.sendEmptyMessage(MSG_STOP_2G_WLAN_TX);
                }
            }
        });

        btn_5g_wlan_tx = (Button)findViewById(R.id.wsa_5g_tx_btn);
        btn_5g_wlan_tx.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // This shares mTxPower with the 2g button, and the value only matters when a start
                // command string is being built.
                m5gTxStarted = !m5gTxStarted;
                if (m5gTxStarted) {
                    Log.d(TAG, "start 5g wlan tx");
                    String txpower = wsa_txpower_edit.getText().toString();
                    mTxPower = parseStringToInt(txpower);
                    mHandler.sendEmptyMessage(MSG_START_5G_WLAN_TX);
                } else {
                    Log.d(TAG, "stop 5g wlan tx");
                    mHandler.sendEmptyMessage(MSG_STOP_5G_WLAN_TX);
                }
            }
        });

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Only the first instance in the process creates and starts the thread.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("handlerThread");
            mHandlerThread.start();
        }
        // Jobs run one message at a time on that thread. A stop posted while a transmit start is
        // sleeping therefore waits until the start has finished.
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "Handler msg:" + getMsgString(msg.what));
                switch(msg.what) {
                case MSG_START_WSA_AGING:
                    startAgingTest();
                    break;
                case MSG_STOP_WSA_AGING:
                    stopAgingTest();
                    break;
                case MSG_START_2G_WLAN_TX:
                    start_11n_2g_chain0_mcs0_tx();
                    break;
                case MSG_STOP_2G_WLAN_TX:
                    stop_11n_2g_chain0_mcs0_tx();
                    break;
                case MSG_START_5G_WLAN_TX:
                    start_11ax_5g_chain0_mcs0_tx();
                    break;
                case MSG_STOP_5G_WLAN_TX:
                    stop_11ax_5g_chain0_mcs0_tx();
                    break;
                default:
                    Log.d(TAG, "Unknow msg.");
                }
            }
        };

        // A no-argument Handler created here on the main thread binds to the main looper, which
        // lets the background jobs change views through it.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "MainHandler msg:" + getMsgString(msg.what));
                switch(msg.what) {
                case MSG_START_WSA_AGING:
                    btn.setText(BUTTON_AGING_STOP_TXT);
                    break;
                case MSG_STOP_WSA_AGING:
                    btn.setText(BUTTON_AGING_START_TXT);
                    break;
                case MSG_START_2G_WLAN_TX:
                    btn_2g_wlan_tx.setText(BUTTON_2G_TX_STOP_TXT);
                    break;
                case MSG_STOP_2G_WLAN_TX:
                    btn_2g_wlan_tx.setText(BUTTON_2G_TX_START_TXT);
                    break;
                case MSG_START_5G_WLAN_TX:
                    btn_5g_wlan_tx.setText(BUTTON_5G_TX_STOP_TXT);
                    break;
                case MSG_STOP_5G_WLAN_TX:
                    btn_5g_wlan_tx.setText(BUTTON_5G_TX_START_TXT);
                    break;
                case MSG_SHOW_MSG:
                    // The whole buffer is shown each time, not only the last text appended.
                    wsa_result.setText(testMsg);
                    break;
                default:
                    Log.d(TAG, "Unknow msg.");
                }
            }
        };
    }


    /**
     * On every resume, if Bluetooth is on, it is disabled and a cancelable wait dialog is shown;
     * the receiver dismisses the dialog once the adapter reports off. Without an adapter nothing
     * happens.
     */
    @Override
    protected void onResume() {
        Utils.logv(TAG, "onResume()");
        super.onResume();

        if (mAdapter != null) {
            if (mAdapter.isEnabled()) {
                mAdapter.disable();
                mProgress = ProgressDialog.show(this, getString(R.string.please_wait),
                        getString(R.string.bt_close_ing), false, true);
            }
        }
    }

    /**
     * The receiver registered in onCreate is removed, and TestModeUtils is released and its field
     * cleared. The static handler thread keeps running for later instances.
     */
    @Override
    protected void onDestroy() {
        Utils.logv(TAG, "onDestroy()");
        super.onDestroy();

        unregisterReceiver(mBroadcastReceiver);
        // A running aging run is stopped, its switches and its alarm with it.
        mHandler.sendEmptyMessage(MSG_STOP_WSA_AGING);
        mTestModeUtils.destory();
        mTestModeUtils = null;
    }

    /**
     * This wires the Bluetooth carrier test controls. The spinner listeners only store the chosen
     * position; channel, power and type are read when begin is clicked.
     */
    private void initView() {

        mSpinnerPower = (Spinner) findViewById(R.id.spinner_id_power);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.single_carrier_power, R.layout.spinner_item_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPower.setAdapter(adapter);
        mSpinnerPower.setSelection(mCurrentPower);
        mSpinnerPower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {
                    Utils.logv(TAG, "onItemSelected position = " + position);
                    mCurrentPower = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        mEditTextChannel = (EditText) findViewById(R.id.editText_channle);
        // The default is written into the field and read back, so the field and the value both
        // start at 1.
        mEditTextChannel.setText("" + mCurrentChannel);
        mCurrentChannel = Integer.parseInt(mEditTextChannel.getText().toString());

        mSpinnerTestType = (Spinner) findViewById(R.id.spinner_id_test_type);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.single_carrier_transmit_type, R.layout.spinner_item_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerTestType.setAdapter(adapter);
        mSpinnerTestType.setSelection(mCurrentTestType);
        mSpinnerTestType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {
                    Utils.logv(TAG, "onItemSelected position = " + position);
                    mCurrentTestType = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        //add for single carrier of bluetooth.
        mButtonTestBegin = (Button) findViewById(R.id.button_test_begin);
        mButtonTestBegin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.logd(TAG, "onClick: test button_test_begin");
                    try {
                        // The channel is read from the field again on each click rather than
                        // cached.
                        mCurrentChannel = Integer.parseInt(mEditTextChannel.getText().toString());
                    } catch (NumberFormatException e) {
                        // Non-numeric or empty input is treated as out of range
                        mCurrentChannel = -1;
                    }
                    // For example, "85" or an empty field shows a toast and resets both the field
                    // and the value to 1. The command is still sent, on channel 1.
                    if (mCurrentChannel < 0 || mCurrentChannel > 79) {
                        Toast toast = Toast.makeText(WifiWsaAgingActivity.this,
                            R.string.bt_text_input_invalid, Toast.LENGTH_LONG);
                        toast.show();
                        mCurrentChannel = 1;
                        mEditTextChannel.setText("" + mCurrentChannel);
                    }
                    // The spinner position selects the transmit type from mTransmitType, while the
                    // power argument is the spinner position itself.
                    mTestModeUtils.sendCwtxCommand(mCurrentChannel, mCurrentPower,
                        mTransmitType[mCurrentTestType]);

                }
            });

        mButtonTestEnd = (Button) findViewById(R.id.button_Test_End);
        mButtonTestEnd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.logd(TAG, "onClick: test button_Test_End");

                // This ends the test mode through TestModeUtils and changes no state in this
                // class.
                mTestModeUtils.quitTestMode();
            }
        });

        mTextTestResult = (TextView) findViewById(R.id.text_Test_Result);

        mTextReceivedResult = (TextView) findViewById(R.id.text_Received_Result);

        mBtSocType = SystemProperties.get("qcom.bluetooth.soc");
    }

    /**
     * This returns 0 for anything Integer.parseInt rejects, including null, empty text, decimals
     * and values outside int range. For example, "12" gives 12 and "3.5" gives 0, so callers can't
     * tell a typed 0 from bad input.
     */
    private int parseStringToInt(String value) {
        int ret = 0;
        try {
            ret = Integer.parseInt(value);
        } catch (Exception e) {
            Log.e(TAG, "parseStringToInt: " + e);
        }
        return ret;
    }

    /**
     * This maps what codes to names for log lines; any code not listed gives "Unknow".
     */
    private String getMsgString(int msg) {
        String msgString = "Unknow";
        switch(msg) {
        case MSG_START_WSA_AGING:
            msgString = "MSG_START_WSA_AGING";
            break;
        case MSG_STOP_WSA_AGING:
            msgString = "MSG_STOP_WSA_AGING";
            break;
        case MSG_START_2G_WLAN_TX:
            msgString = "MSG_START_2G_WLAN_TX";
            break;
        case MSG_STOP_2G_WLAN_TX:
            msgString = "MSG_STOP_2G_WLAN_TX";
            break;
        case MSG_START_5G_WLAN_TX:
            msgString = "MSG_START_5G_WLAN_TX";
            break;
        case MSG_STOP_5G_WLAN_TX:
            msgString = "MSG_STOP_5G_WLAN_TX";
            break;
        case MSG_SHOW_MSG:
            msgString = "MSG_SHOW_MSG";
            break;
        }
        return msgString;
    }

    /**
     * The text is appended on the calling thread, and the view is redrawn only on the main thread
     * through MSG_SHOW_MSG. If either the buffer or the view is null, the text is dropped with a
     * log.
     */
    private void showTestMsg(String msg) {
        if (testMsg != null && wsa_result != null) {
            testMsg.append(msg);
            mMainHandler.sendEmptyMessage(MSG_SHOW_MSG);
        } else {
            Log.e(TAG,  "maybe testMsg or wsa_result is null");
        }
    }

    private void showToast(int msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }

    /**
     * A new buffer replaces the old one, so earlier text, including aging messages, is gone from
     * the next redraw.
     */
    private void clearTestMsg() {
        testMsg = new StringBuffer("Test result:\n");
    }

    /* start aging with a fixed interval */
    private void startAgingTest() {
        // A stop code still queued from earlier would end this run at once, so it is removed
        // first.
        mHandler.removeMessages(MSG_STOP_WSA_AGING);
        mAgingCount = 0;
        mStarted = true;
        // Cancelling before arming leaves at most one stop alarm pending.
        cancelAgingTimer();
        // mTargetTime is a long, so the product is computed in long: 2 hours gives 7,200,000 ms. A
        // count of 0, or text that isn't a number, gives a delay of 0, so the stop alarm is due at
        // once.
        scheduleAgingTimer(mTargetTime * 3600 * 1000);
        showTestMsg("start Wifi ANT switch, please don't exit this app...\n");
        // A fresh single-thread executor per run, after the one of a run still going is shut down.
        // Switches happen on its thread, with mInterval ms between the end of one switch and the
        // start of the next.
        if (mAgingExecutorService != null) {
            mAgingExecutorService.shutdown();
        }
        mAgingExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first switch uses the current mChainMode, and the mode then toggles; starting at 0
        // gives 0, 1, 0, 1 with mInterval ms after each switch.
        mAgingExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                setWsaMode(mChainMode);
                mChainMode = (mChainMode + 1) % 2;
            }
        }, 0, mInterval, TimeUnit.MILLISECONDS);
    }

    private void stopAgingTest() {
        // A queued start is removed so it cannot restart the run after this stop, and the button
        // is relabeled through the main thread.
        mHandler.removeMessages(MSG_START_WSA_AGING);
        mMainHandler.sendEmptyMessage(MSG_STOP_WSA_AGING);
        // shutdown lets a switch that is already running finish but starts no further switches;
        // setting the field to null marks that no run is active.
        if (mAgingExecutorService != null) {
            mAgingExecutorService.shutdown();
            mAgingExecutorService = null;
        }
        showTestMsg("aging stop\n");
        mStarted = false;
        // This clears the alarm when the run is stopped before its time runs out.
        cancelAgingTimer();
    }

    private boolean setWsaMode(int mode) {
        boolean ret = false;

        Log.d(TAG, "setWsaMode value:" + mode);
        // Only modes 0 and 1 are passed on; any other value returns false without a call.
        if (mode != 0 && mode != 1) {
            return ret;
        }

        // The HAL is tried first, and without it the same action goes through OplusWifiManager.
        // Only a RemoteException makes the result false.
        getOplusWifiService();
        try {
            if (mOplusWifiService == null) {
                mOplusWifiManager.setWifiSmartAntennaAction(mode);
            } else {
                mOplusWifiService.setWifiSmartAntennaAction(mode);
            }
            ret = true;
        } catch (RemoteException e) {
            ret = false;
            Log.d(TAG, "setWsaMode exception:" + e);
        }
        return ret;
    }

    /**
     * Does the mode change and the FTM daemon setup on the caller's thread, so the commands that
     * follow reach a driver in FTM mode. Their outcome is only logged, and true is returned.
     */
    private boolean enterWlanTestMode() {
        getOplusWifiService();
        boolean wifiState = false;
        try {
            if (mOplusWifiService == null) {
                // Without the HAL, the manager's boolean is the result.
                wifiState = mOplusWifiManager.changeConnectionMode(5);
            } else {
                OplusWifiServiceResult resultTemp = new OplusWifiServiceResult("changeConnectionMode(5)");
                int result = mOplusWifiService.changeConnectionMode(5);
                resultTemp.setResult(result);
                wifiState = resultTemp.isSuccess();
            }
        } catch (RemoteException e) {
            wifiState = false;
            Log.d(TAG, "changeConnectionMode exception: " + e);
        }
        try {
            if (mOplusWifiService == null) {
                mOplusWifiManager.setupFTMdaemon();
            } else {
                OplusWifiServiceResult resultTemp = new OplusWifiServiceResult("setupFTMdaemon()");
                int result = mOplusWifiService.setupFTMdaemon();
                resultTemp.setResult(result);
                // This overwrites the mode-change result, so with the HAL the value logged below
                // is the daemon setup's; without the HAL it stays the mode change's.
                wifiState = resultTemp.isSuccess();
            }
        } catch (RemoteException e) {
            Log.d(TAG, "setupFTMdaemon exception: " + e);
        }
        Log.d(TAG, "setupFTMdaemon results: " + wifiState);

        return true;
    }

    private boolean exitWlanTestMode() {
        // The result is the manager's boolean without the HAL, or a resetConnectionMode status of
        // 0 with it; a RemoteException leaves it false.
        boolean ret = false;

        getOplusWifiService();
        try {
            if (mOplusWifiService == null) {
                ret = mOplusWifiManager.resetConnectionMode();
            } else {
                OplusWifiServiceResult resultTemp = new OplusWifiServiceResult("setupFTMdaemon()");
                int result = mOplusWifiService.resetConnectionMode();
                resultTemp.setResult(result);
                ret = resultTemp.isSuccess();
            }
        } catch (RemoteException e) {
            Log.d(TAG, "changeConnectionMode exception: " + e);
        }
        return ret;
    }

    /* start 2.4g wifi transmit test */
    private void start_11n_2g_chain0_mcs0_tx() {
        // This starts a fresh result log, relabels the button, and enters FTM mode before any
        // myftm command is sent.
        clearTestMsg();
        mMainHandler.sendEmptyMessage(MSG_START_2G_WLAN_TX);
        boolean ret = enterWlanTestMode();
        showTestMsg("enter wlan test mode: " + (ret ? "success" : "fail") + "\n");

        //myftm -J -B phya
        String command = "-J -B phya";
        Log.d(TAG, "start_11n_2g_chain0_mcs0_tx command: " + command);
        showTestMsg("Tx start, excute cmd: " + command + "\n");
        execMyFtmCommand(command);
        // execMyFtmCommand returns before its command runs, so this 3000 ms pause is the only
        // spacing between the band command and the transmit command. It also holds any queued
        // message for that time.
        sleep(3000);

        // Only the value after -p comes from mTxPower; the rest of the line is fixed.
        command = "-J -a 1 --nss 1 -I 0 -f 2442 -M 1 -r 15 -X 00:03:7f:44:55:72 -Y 00:03:7f:44:55:71 -N 00:03:7f:44:55:73 -c 0 -p " + mTxPower + " --dpdflag -t 3";
        Log.d(TAG, "command: " + command);
        showTestMsg("excute cmd: " + command + "\n");
        execMyFtmCommand(command);
    }

    private void stop_11n_2g_chain0_mcs0_tx() {
        //myftm -J -I 0 -t 0
        String command = "-J -I 0 -t 0";
        mMainHandler.sendEmptyMessage(MSG_STOP_2G_WLAN_TX);
        Log.d(TAG, "command: " + command);
        showTestMsg("Tx stop, excute cmd: " + command + "\n");
        // The transmit stop command is sent first, and the connection mode is reset afterwards to
        // leave FTM mode.
        execMyFtmCommand(command);

        boolean ret = exitWlanTestMode();
        showTestMsg("exit wlan test mode: " + (ret ? "success" : "fail") + "\n");
    }

    /* start 5g wifi transmit test */
    private void start_11ax_5g_chain0_mcs0_tx() {
        clearTestMsg();
        mMainHandler.sendEmptyMessage(MSG_START_5G_WLAN_TX);
        boolean ret = enterWlanTestMode();
        showTestMsg("enter wlan test mode: " + (ret ? "success" : "fail") + "\n");

        //myftm -J -B dbs
        String command = "-J -B dbs";
        Log.d(TAG, "start_11ax_5g_chain0_mcs0_tx command: " + command);
        showTestMsg("Tx start, excute cmd: " + command + "\n");
        execMyFtmCommand(command);
        sleep(3000);
        // This follows the 2g sequence with a different fixed line, and again only -p comes from
        // the power field.
        command = "-J  -I 0 --gI 2 --nss 1 --rateBw 8 -k 1  -r 15 -f 5180 -c 0 -p " + mTxPower + " -a 1 -X 00:03:7f:44:55:69 -Y 00:03:7f:44:55:68 -N 00:03:7f:44:55:70 -t 3";
        Log.d(TAG, "command: " + command);
        showTestMsg("excute cmd: " + command + "\n");
        execMyFtmCommand(command);
    }

    private void stop_11ax_5g_chain0_mcs0_tx() {
        String command = "-J -t 0";
        mMainHandler.sendEmptyMessage(MSG_STOP_5G_WLAN_TX);
        Log.d(TAG, "command: " + command);
        showTestMsg("Tx stop, excute cmd: " + command + "\n");
        // The stop line differs from the 2g one, and the same exit from FTM mode follows.
        execMyFtmCommand(command);

        boolean ret = exitWlanTestMode();
        showTestMsg("exit wlan test mode: " + (ret ? "success" : "fail") + "\n");
    }

    private boolean execMyFtmCommand(final String command) {
        // The arguments are prefixed with myftm and the line is sent from a new thread, so this
        // returns true at once. A HAL result is logged only on a SUCCESS status, and the manager
        // path logs nothing about the outcome.
        getOplusWifiService();
        Thread thread = new Thread(() -> {
            String cmd = "myftm " + command;
            Log.d(TAG, "start execCommand:" + cmd);
            try {
                if (mOplusWifiService == null) {
                    mOplusWifiManager.executeDriverCommand(cmd);
                } else {
                    mOplusWifiService.executeDriverCommand(cmd,
                        (status, value) -> {
                        if (status == WifiStatusCode.SUCCESS) {
                            Log.d(TAG, "mOplusWifiService myftm executionResult: " + value);
                        }
                    });
                }
            } catch (RemoteException e) {
                Log.d(TAG, "mIOplusWifiRf exception: " + e);
            }
        });
        thread.start();
        return true;
    }

    /**
     * An interrupt ends the wait early; it is printed and not rethrown.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The HAL is queried on every call, and the death recipient is linked to each binder returned.
     * A RemoteException clears the field, while a NoSuchElementException leaves it holding
     * whatever it held before the call.
     */
    private void getOplusWifiService() {
        try {
            mOplusWifiService = IOplusWifiService.getService();
            if (mOplusWifiService != null) {
                mOplusWifiService.linkToDeath(mOplusWifiDeathRecipient, /* don't care */ 0);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "Failed to get IOplusWifiService as RemoteException " + e);
            mOplusWifiService = null;
        } catch (NoSuchElementException e) {
            Log.d(TAG, "Failed to get IOplusWifiService " + e);
        }
    }

    /**
     * This wraps the int status of one HAL call and logs entry and exit under a label. A status of
     * 0 counts as success, and getResult returns the value only in that case.
     */
    private static class OplusWifiServiceResult {
        private String mMethodName;
        private int mStatus;
        private String mValue;

        OplusWifiServiceResult(String name) {
            mMethodName = name;
            mStatus = 0;
            mValue = null;
            Log.d(TAG, "entering " + mMethodName);
        }

        public void setResult(int status, String value) {
            Log.d(TAG, "leaving " + mMethodName + " with result = " + value);
            mStatus = status;
            mValue = value;
        }

        public void setResult(int status) {
            Log.d(TAG, "leaving " + mMethodName);
            mStatus = status;
        }

        public boolean isSuccess() {
            return mStatus == 0;
        }

        public String getResult() {
            return isSuccess() ? mValue : null;
        }
    }

    /**
     * This handler is given to TestModeUtils in onCreate, and every message it receives is only
     * logged.
     */
    private Handler mbtHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Utils.logd(TAG, "handleMessage msg: " + msg.what);

            Utils.logd(TAG, "handleMessage msg: NOT support!!!");
        }
    };
}
