/*
 * Screen for starting and stopping a single-carrier transmit test: it keeps Bluetooth switched
 * off, collects a channel, power level and transmit type from the UI, and hands them to
 * TestModeUtils. The spinner listeners write into the mCurrent* fields, and the begin button reads
 * them at click time, validates the channel and sends one command; the end button asks
 * TestModeUtils to quit test mode. A receiver on BLE state changes closes the wait dialog once the
 * adapter is off and turns the adapter off again if it comes back on.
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
import android.os.SystemProperties;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class BtSingleCarrier extends Activity implements View.OnClickListener {

  private static final String TAG = "BtSingleCarrier";

  Spinner mSpinnerPower;
  Spinner mSpinnerTestType;
  ArrayAdapter<CharSequence> adapter;
  private EditText mEditTextChannel;

  /**
   * Shown only while onResume waits for the adapter to turn off; it stays null if Bluetooth was
   * already off, so the receiver checks it before dismissing.
   */
  private ProgressDialog mProgress = null;

  private TestModeUtils mTestModeUtils = null;

  private BluetoothAdapter mAdapter = null;

  private Button mButtonTestBegin = null;
  private Button mButtonTestEnd = null;

  private TextView mTextTestResult = null;
  private TextView mTextReceivedResult = null;

  /**
   * This is an index into the power spinner's entries, not a raw level; the default 9 preselects
   * the tenth entry of the power array and is sent as is.
   */
  private int mCurrentPower = 9;
  /**
   * Channel sent with the test command; valid values are 0 to 79, checked only when the begin
   * button is pressed.
   */
  private int mCurrentChannel = 1;
  /**
   * Spinner position for the transmit type, used as an index into mTransmitType, so position 0
   * maps to 4 and position 3 to 7.
   */
  private int mCurrentTestType = 0;

  // Convert Spinner selection to the transmit type test parameter.
  private static int[] mTransmitType = new int[] {4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

  private String mBtSocType = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Utils.logv(TAG, "onCreate()");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.btsinglecarrier);
    initView();

    // The handler is passed so TestModeUtils can post messages back; this screen's handler only
    // logs them.
    mTestModeUtils = new TestModeUtils(mHandler);
    mAdapter = BluetoothAdapter.getDefaultAdapter();

    IntentFilter actionfilter = new IntentFilter();
    actionfilter.addAction(BluetoothAdapter.ACTION_BLE_STATE_CHANGED);
    // The receiver is registered for the whole activity lifetime and unregistered in onDestroy, so
    // state changes are seen even while the screen is paused.
    registerReceiver(mBroadcastReceiver, actionfilter);
  }

  @Override
  protected void onResume() {
    Utils.logv(TAG, "onResume()");
    super.onResume();

    // Runs on every resume, so Bluetooth turned on elsewhere while this screen was in the
    // background is switched off again; the dialog is cancelable and is dismissed by the receiver
    // on STATE_OFF.
    if (null != mAdapter && mAdapter.isEnabled()) {
      mAdapter.disable();
      mProgress =
          ProgressDialog.show(
              this,
              getString(R.string.please_wait),
              getString(R.string.bt_close_ing),
              false,
              true);
    }
  }

  @Override
  protected void onDestroy() {
    Utils.logv(TAG, "onDestroy()");
    super.onDestroy();
    unregisterReceiver(mBroadcastReceiver);

    // Released after the receiver is unregistered; the field is cleared afterwards so the released
    // instance is not reused.
    mTestModeUtils.destory();
    mTestModeUtils = null;
  }

  private void initView() {
    mSpinnerPower = (Spinner) findViewById(R.id.spinner_id_power);
    adapter =
        ArrayAdapter.createFromResource(
            this, R.array.single_carrier_power, R.layout.spinner_item_layout);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerPower.setAdapter(adapter);
    mSpinnerPower.setSelection(mCurrentPower);
    mSpinnerPower.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView<?> objectAdapterView, View arg2, int position,
              long arg3) {
            Utils.logv(TAG, "onItemSelected position = " + position);
            mCurrentPower = position;
          }

          public void onNothingSelected(AdapterView<?> objectAdapterView) {
          }
        });

    mEditTextChannel = (EditText) findViewById(R.id.editText_channle);
    mEditTextChannel.setText(mCurrentChannel + "");
    // Parses back the text just written, so the field and mCurrentChannel start in step at 1.
    mCurrentChannel = Integer.parseInt(mEditTextChannel.getText().toString());

    mSpinnerTestType = (Spinner) findViewById(R.id.spinner_id_test_type);
    adapter =
        ArrayAdapter.createFromResource(
            this, R.array.single_carrier_transmit_type, R.layout.spinner_item_layout);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerTestType.setAdapter(adapter);
    mSpinnerTestType.setSelection(mCurrentTestType);
    mSpinnerTestType.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView<?> objectAdapterView, View arg2, int position,
              long arg3) {
            Utils.logv(TAG, "onItemSelected position = " + position);
            mCurrentTestType = position;
          }

          public void onNothingSelected(AdapterView<?> objectAdapterView) {
          }
        });

    mButtonTestBegin = (Button) findViewById(R.id.button_test_begin);
    mButtonTestBegin.setOnClickListener(this);

    mButtonTestEnd = (Button) findViewById(R.id.button_Test_End);
    mButtonTestEnd.setOnClickListener(this);

    mTextTestResult = (TextView) findViewById(R.id.text_Test_Result);
    mTextReceivedResult = (TextView) findViewById(R.id.text_Received_Result);

    mBtSocType = SystemProperties.get("qcom.bluetooth.soc");
  }

  private void showToast(int STR_ID, int DURATION) {
    Toast.makeText(this, STR_ID, DURATION).show();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_test_begin:
        {
          Utils.logd(TAG, "onClick: test button_test_begin");

          try {
            // Input such as "80" or "-3" fails the range check below, and "" or "abc" becomes -1
            // here; in each case the field is reset to 1 and the command is still sent, on channel
            // 1.
            mCurrentChannel = Integer.parseInt(mEditTextChannel.getText().toString());
          } catch (NumberFormatException e) {
            // non-numeric or empty input is handled as an invalid channel
            mCurrentChannel = -1;
          }
          if ((mCurrentChannel < 0) || (mCurrentChannel > 79)) {
            Toast toast = Toast.makeText(this, R.string.bt_text_input_invalid, Toast.LENGTH_LONG);
            toast.show();
            mCurrentChannel = 1;
            mEditTextChannel.setText(mCurrentChannel + "");
          }
          // Power is sent as the raw spinner position, while the test type goes through
          // mTransmitType, e.g. position 2 sends 6.
          mTestModeUtils.sendCwtxCommand(
              mCurrentChannel, mCurrentPower, mTransmitType[mCurrentTestType]);
          break;
        }
      case R.id.button_Test_End:
        {
          Utils.logd(TAG, "onClick: test button_Test_End");
          // Ends the test through TestModeUtils without changing the Bluetooth adapter state.
          mTestModeUtils.quitTestMode();
          break;
        }
    }
  }

  private BroadcastReceiver mBroadcastReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (intent.getAction().equals(BluetoothAdapter.ACTION_BLE_STATE_CHANGED)) {
            int state =
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Utils.logd(TAG, "ACTION_STATE_CHANGED state: " + state);

            // STATE_OFF means the disable requested in onResume has finished, so the wait dialog
            // is closed and the status line cleared.
            if (BluetoothAdapter.STATE_OFF == state) {
              if (null != mProgress) mProgress.dismiss();
              mTextTestResult.setText(" ");
            } else if (BluetoothAdapter.STATE_ON == state) {
              // Bluetooth must stay off during the test, so any turn-on is reversed at once and
              // the user is told.
              mAdapter.disable();
              mTextTestResult.setText(R.string.bt_should_be_close);
            }
          }
        }
      };

  private Handler mHandler =
      new Handler() {
        @Override
        public void handleMessage(Message msg) {
          // No message types are handled; every message is only logged.
          Utils.logd(TAG, "handleMessage msg: " + msg.what);
          switch (msg.what) {
            default:
              Utils.logd(TAG, "handleMessage msg: NOT support!!!");
          }
        }
      };
}
