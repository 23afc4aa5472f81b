/*
 * Runs a Bluetooth RX-only burst test screen that keeps the adapter off and drives a test sequence
 * through TestModeUtils. onResume and the BLE state receiver switch Bluetooth off and show
 * progress until STATE_OFF arrives. The begin button posts delayed messages to mHandler: HCI
 * reset, then burst config, then the burst command. The burst command reads the hopping box,
 * channel text and spinner positions only when it runs. The end button stops the chain-alternating
 * thread, drops pending steps and posts stats then quit. TestModeUtils lives from onCreate to
 * onDestroy, and the handler ignores messages once it is null.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class BtRxOnlyBurst extends Activity implements View.OnClickListener {
	private static final String TAG = "BtRxOnlyBurst";
	/**
	 * Registered in onCreate; its EXTRA_STATE value is compared with the adapter's STATE_ON and
	 * STATE_OFF constants.
	 */
	private static final String ACTION_BLE_STATE_CHANGED = "android.bluetooth.adapter.action.BLE_STATE_CHANGED";
	/**
	 * Shown by onResume while the adapter turns off; the receiver dismisses it when STATE_OFF
	 * arrives.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * Built in onCreate around mHandler and nulled in onDestroy; handleMessage checks for null, so
	 * messages still queued after destroy do nothing.
	 */
	private TestModeUtils mTestModeUtils = null;
	private BluetoothAdapter mAdapter = null;

	private static final int MSG_HCI_RESET = 0;
	private static final int MSG_RX_BURST_CONFIG  = 1;
	private static final int MSG_RX_BURST_TEST = 2;
	private static final int MSG_RX_BURST_STATS = 3;
	private static final int MSG_TX_BURST_TEST = 4;
	private static final int MSG_DUAL_TX_CMD = 5;
	private static final int MSG_QUIT_TEST_MODE = 6;
	private static final int CHAIN0 = 0;
	private static final int CHAIN1 = 1;
	/**
	 * Begin posts reset at 0 ms, config at 1500 ms and the burst at 2000 ms; end posts stats at 0
	 * ms and quit at 500 ms.
	 */
	private static final int DELAY_BETWEENT_CMDS = 500; //ms
	private static final int DELAY_AFTER_FIRST_INIT = 1500; //ms

	//UI
	private EditText mEditTextChannel;
	private Button mButtonSwitchChain0 = null;
	private Button mButtonSwitchChain1 = null;
	private Button mButtonAlternateMode = null;
	private Button mButtonTestBegin = null;
	private Button mButtonTestEnd = null;
	private CheckBox mCheckBoxEnableHopping = null;

	private TextView mTextTestResult = null;
	private TextView mTextReceivedResult = null;

	// three categories spinner
	Spinner mSpinnerPower;
	Spinner mSpinnerPattern;
	Spinner mSpinnerTestType;

	// three categories index settings
	private int mCurrentPower = 9;
	private int mCurrentPattern = 0;
	private int mCurrentTestType = 0;
	/**
	 * Default channel, also the fallback when the entered channel is outside 0 to 79.
	 */
	private int mCurrentChannel = 39;

	ArrayAdapter<CharSequence> adapter;

	// transmit type values, indexed by the test type spinner position
	private static int[] mTransmitType = {
		0,
		1,
		2,
		3,
		4,
		10,
		11,
		14,
		15,
		9,
		36,
		42,
		46,
		40,
		43,
		47,
		5,
		6,
		7,
		8,
		23,
		28,
		29,
		54,
		60,
		55,
		61
	};

	// to check hopping
	private int mEnableHopping = 0;
	/**
	 * mCheckHopping copies the checkbox when the burst runs, and mEnableHopping is its 0/1 form
	 * passed to sendRxOnlyBurstCmd.
	 */
	private boolean mCheckHopping = false;

	// alternate mode
	private boolean mAlternateMode = false;
	/**
	 * Loop flag of AlternateThread; it is set true only by the alternate button, and a second
	 * press is ignored while it is true.
	 */
	private Thread mAlternateThread = null;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Turning Bluetooth on while this screen is open switches it off again, since the test
			// sequence runs with the adapter off.
			if (intent.getAction().equals(ACTION_BLE_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				Utils.logd(TAG, "ACTION_STATE_CHANGED state: " + state);
				if (BluetoothAdapter.STATE_OFF == state) {
					if (null != mProgress) {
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
	 * Sends chain 0, sleeps 10 s, sends chain 1, sleeps 10 s, and repeats while mAlternateMode is
	 * true. An interrupt during sleep is caught and the loop re-checks the flag, so stopping needs
	 * the flag cleared before the interrupt.
	 */
	private class AlternateThread extends Thread {
		@Override
		public void run() {
			while (true == mAlternateMode) {
				//alternate switch chain0 to chain1 when in alternate mode
				try {
					mTestModeUtils.sendAsdCommand(CHAIN0);
					Thread.sleep(10000);
					mTestModeUtils.sendAsdCommand(CHAIN1);
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Created during construction, so it runs on the activity's main thread. Each message maps to
	 * one TestModeUtils call; MSG_RX_BURST_TEST reads the current UI state at the moment it runs.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.logd(TAG, "handleMessage msg: " + msg.what);
			if (null == mTestModeUtils){
				Utils.logd(TAG, "handleMessage()  mTestModeUtils is null");
				return;
			}
			switch(msg.what) {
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
				case MSG_DUAL_TX_CMD:
					mTestModeUtils.sendDualTxCmd();
					break;
				case MSG_QUIT_TEST_MODE:
					mTestModeUtils.quitTestMode();
					break;
				default:
					Utils.logd(TAG, "handleMessage msg: NOT support!!!");
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.logv(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.btrxonlyburst);
		initView();
		// TestModeUtils gets this handler before any button can post to it.
		mTestModeUtils = new TestModeUtils(mHandler);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_BLE_STATE_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onResume() {
		Utils.logv(TAG, "onResume()");
		super.onResume();
		// disable() returns before the adapter is off; the cancelable dialog stays until the
		// receiver sees STATE_OFF.
		if (null != mAdapter && mAdapter.isEnabled()) {
			/* bt must be off before entering test mode */
			mAdapter.disable();
			mProgress = ProgressDialog.show(this,
					getString(R.string.please_wait),
					getString(R.string.bt_close_ing), false, true);
		}
	}

	@Override
	protected void onDestroy() {
		Utils.logv(TAG, "onDestroy()");
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		// The alternate thread is stopped as on test end, so it is done with mTestModeUtils
		// before that is released.
		mAlternateMode = false;
		Utils.interruptAndJoin(mAlternateThread);
		mTestModeUtils.destory();
		mTestModeUtils = null;
	}

	private void initView() {
		mCheckBoxEnableHopping = (CheckBox) findViewById(R.id.checkboxs_enable_hopping);

		// three category initialization
		mSpinnerPower = (Spinner) findViewById(R.id.spinner_id_power);
		adapter = ArrayAdapter.createFromResource(this, R.array.tx_only_burst_power, R.layout.spinner_item_layout);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerPower.setAdapter(adapter);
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

		// pattern
		mSpinnerPattern = (Spinner) findViewById(R.id.spinner_id_pattern);
		adapter = ArrayAdapter.createFromResource(this, R.array.tx_only_burst_pattern, R.layout.spinner_item_layout);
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

		// test type
		mSpinnerTestType = (Spinner) findViewById(R.id.spinner_id_test_type);
		adapter = ArrayAdapter.createFromResource(this, R.array.tx_only_burst_type, R.layout.spinner_item_layout);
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

		// channel EditText
		mEditTextChannel = (EditText) findViewById(R.id.editText_channel);
		// Writing the default and parsing it back leaves mCurrentChannel at 39; the real value is
		// read again in processRxOnlyBurstTestMsg.
		mEditTextChannel.setText("" + mCurrentChannel);
		mCurrentChannel = Integer.parseInt(mEditTextChannel.getText().toString());

		// switch chain buttons
		mButtonSwitchChain0 = (Button) findViewById(R.id.button_switch_chain0);
		mButtonSwitchChain0.setOnClickListener(this);
		mButtonSwitchChain1 = (Button) findViewById(R.id.button_switch_chain1);
		mButtonSwitchChain1.setOnClickListener(this);

		// alternate mode button
		mButtonAlternateMode = (Button) findViewById(R.id.button_alternate_mode);
		mButtonAlternateMode.setOnClickListener(this);

		// test buttons
		mButtonTestBegin = (Button) findViewById(R.id.button_test_begin);
		mButtonTestBegin.setOnClickListener(this);
		mButtonTestEnd = (Button) findViewById(R.id.button_test_end);
		mButtonTestEnd.setOnClickListener(this);

		mTextTestResult = (TextView) findViewById(R.id.text_Test_Result);
		mTextReceivedResult = (TextView) findViewById(R.id.text_Received_Result);
	}

	private void showToast(int textId, int duration) {
		Toast toast = Toast.makeText(this, textId, duration);
		toast.show();
	}

	/**
	 * Runs from the handler about 2000 ms after begin, so edits made in that window still apply.
	 */
	private void processRxOnlyBurstTestMsg() {
		mCheckHopping = mCheckBoxEnableHopping.isChecked();
		try {
			mCurrentChannel = Integer.parseInt(mEditTextChannel.getText().toString());
		} catch (NumberFormatException e) {
			// non-numeric or empty input is treated as out of range
			mCurrentChannel = -1;
		}

		// Range 0 to 79 inclusive. For example, "80" or "abc" (parsed as -1) shows a toast, resets
		// the box to 39, and the test still proceeds on channel 39.
		if (mCurrentChannel < 0 || mCurrentChannel > 79) {

			Toast toast = Toast.makeText(this, R.string.bt_text_input_invalid, Toast.LENGTH_LONG);
			toast.show();
			mCurrentChannel = 39;
			mEditTextChannel.setText("" + mCurrentChannel);
		}
		if (mCheckHopping == true ) {
			mEnableHopping = 1;
		}
		else {
			mEnableHopping = 0;
		}
		Utils.logd(TAG, "processRxOnlyBurstTestMsg: mEnableHopping:" + mEnableHopping + ",mCurrentPower:" + mCurrentPower + ",mCurrentPattern:" + mCurrentPattern + ",mTransmitType[mCurrentTestType]:" + mTransmitType[mCurrentTestType]);
		// mTransmitType turns the test type position into the value sent; for example, position 5
		// sends 10.
		mTestModeUtils.sendRxOnlyBurstCmd(mEnableHopping, mCurrentChannel, mCurrentPower, mCurrentPattern, mTransmitType[mCurrentTestType]);
	}

	private void processRxOnlyBurstTestBegin() {
		// Begin only queues steps, so pressing it twice queues two full sequences.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_HCI_RESET), 0);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RX_BURST_CONFIG),  DELAY_AFTER_FIRST_INIT);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RX_BURST_TEST),  DELAY_AFTER_FIRST_INIT + DELAY_BETWEENT_CMDS);
	}

	private void processRxOnlyBurstTestEnd() {
		// Stats are requested before quitting test mode, 500 ms apart.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RX_BURST_STATS), 0);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_QUIT_TEST_MODE),  DELAY_BETWEENT_CMDS);
	}

	/**
	 * Grays the two chain buttons and the alternate button; callers then turn the chosen one blue.
	 */
	private void resetChainButtonsColor() {
		mButtonSwitchChain0.setTextColor(Color.GRAY);
		mButtonSwitchChain1.setTextColor(Color.GRAY);
		mButtonAlternateMode.setTextColor(Color.GRAY);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_switch_chain0:
				Utils.logd(TAG, "onClick: test button_switch_chain0");
				// The chain buttons don't clear mAlternateMode, so a running alternate thread
				// keeps switching; only test end and onDestroy stop it.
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
				if (true == mAlternateMode){
					Utils.logd(TAG, "onClick: test button_alternate_mode already enable");
				}
				else {
					resetChainButtonsColor();
					mButtonAlternateMode.setTextColor(Color.BLUE);
					mAlternateMode = true;
					mAlternateThread = new AlternateThread();
					mAlternateThread.start();
				}
				break;
			case R.id.button_test_begin:
				Utils.logd(TAG, "onClick: test button_test_begin");
				mButtonTestBegin.setTextColor(Color.BLUE);
				processRxOnlyBurstTestBegin();
				break;
			case R.id.button_test_end:
				Utils.logd(TAG, "onClick: test button_test_end");
				mButtonTestEnd.setTextColor(Color.BLUE);
				mButtonTestBegin.setTextColor(Color.GRAY);
				resetChainButtonsColor();
				// The flag is cleared before the interrupt so the thread leaves its loop after the
				// interrupted sleep, and join waits for that exit.
				mAlternateMode = false;
				if (null != mAlternateThread) {
					try {
						mAlternateThread.interrupt();
						mAlternateThread.join();
						mAlternateThread = null;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Steps still queued from begin are dropped, so none runs after the quit.
				mHandler.removeCallbacksAndMessages(null);
				processRxOnlyBurstTestEnd();
				break;
			default:
				break;
		}
	}

}
