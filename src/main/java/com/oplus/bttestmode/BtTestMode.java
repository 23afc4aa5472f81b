/*
 * Entry screen that switches the device into Bluetooth test mode and restores it on exit. On
 * resume it turns Wi-Fi off, then either enters test mode directly when Bluetooth is fully off, or
 * requests a disable and enters when the BLE state receiver sees STATE_OFF. Entering holds a
 * partial wake lock, sets a persistent system property and runs TestModeUtils.enterTestMode on a
 * worker thread, whose result comes back through the handler to colour the status text. On destroy
 * it quits test mode and turns Bluetooth off only if it was off when the activity was created.
 */
package com.oplus.bttestmode;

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
import android.widget.TextView;
import android.widget.Toast;

public class BtTestMode extends Activity {
  private static final String TAG = "BtTestMode";

  private TextView mTextView;

  private PowerManager.WakeLock mPartialWakeLock;

  private TestModeUtils mTestModeUtils = null;

  /**
   * Bluetooth state captured in onCreate; closeBluetooth uses it to put the adapter back as the
   * user had it.
   */
  private boolean mBlueEnabled;
  private BluetoothAdapter mAdapter;

  /**
   * Message code for the worker thread's result; arg1 carries the return value of
   * TestModeUtils.enterTestMode.
   */
  private static final int ENTER_RESULT = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Utils.logv(TAG, "onCreate()");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bttestmode);
    mTextView = (TextView) findViewById(R.id.result);
    mTextView.setText(R.string.please_wait);

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    // Not reference counted, so one release in quitTestMode frees the lock however many times
    // enterTestMode acquired it.
    mPartialWakeLock.setReferenceCounted(false);

    // remember the initial bluetooth state
    mAdapter = BluetoothAdapter.getDefaultAdapter();
    mBlueEnabled = mAdapter.isEnabled();

    mTestModeUtils = new TestModeUtils(mHandler);

    IntentFilter actionfilter = new IntentFilter();
    actionfilter.addAction(BluetoothAdapter.ACTION_BLE_STATE_CHANGED);
    registerReceiver(mBroadcastReceiver, actionfilter);
  }

  @Override
  protected void onResume() {
    Utils.logv(TAG, "onResume()");
    super.onResume();

    // If Wi-Fi is on and setWifiEnabled(false) reports failure, the screen closes without entering
    // test mode.
    if (!closeWifi(this)) {
      Utils.logw(TAG, "Close wifi failed, finish!!!");
      showToast(R.string.wifi_close_fail, Toast.LENGTH_SHORT);
      finish();
    } else {
      openBluetooth(this);
    }
  }

  @Override
  public void onDestroy() {
    Utils.logv(TAG, "onDestroy()");
    super.onDestroy();

    // Unregistering first means the STATE_OFF caused by closeBluetooth below no longer calls
    // enterTestMode.
    unregisterReceiver(mBroadcastReceiver);

    quitTestMode(this);
    closeBluetooth(this);
  }

  public boolean openBluetooth(Context context) {
    // Both classic and LE must be off; if LE alone is on, the adapter is still disabled and entry
    // waits for the broadcast.
    if (!mAdapter.isEnabled() && !mAdapter.isLeEnabled()) {
      return enterTestMode(context);
    } else {
      // test mode is entered once the adapter reports STATE_OFF
      if (!mAdapter.disable(false)) {
        Utils.logw(TAG, "openBluetooth() failed, finish!!!");
        showToast(R.string.bt_open_fail, Toast.LENGTH_SHORT);
        finish();
        return false;
      }
    }

    return true;
  }

  public boolean closeBluetooth(Context context) {
    if (null == mAdapter) {
      Utils.logw(TAG, "closeBluetooth mAdapter==null");
      return true;
    }

    // If Bluetooth was on at creation, nothing is changed here and true is returned.
    if (!mBlueEnabled) {
      if (mAdapter.isEnabled()) {
        Utils.logd(TAG, "closeBluetooth() todo: disable()");
        return mAdapter.disable();
      }
    }

    return true;
  }

  public boolean closeWifi(Context context) {
    WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

    if ((null != mWifiManager) && (mWifiManager.isWifiEnabled())) {
      Utils.logw(TAG, "closeWifi() todo: setWifiEnabled()");
      showToast(R.string.wifi_close_ing, Toast.LENGTH_SHORT);
      return mWifiManager.setWifiEnabled(false);
    }
    return true;
  }

  public boolean enterTestMode(Context context) {
    showToast(R.string.test_mode_entering, Toast.LENGTH_SHORT);

    // hold a partial wakelock while in test mode
    TestModeUtils.acquirePartialWakeLock(mPartialWakeLock);

    // mark test mode as active
    SystemProperties.set("persist.sys.bt.model_test", "true");

    Runnable runnable =
        new Runnable() {
          @Override
          public void run() {
            // Runs off the main thread; the result is handed to mHandler so the view is touched
            // only on the main thread.
            int ans = mTestModeUtils.enterTestMode();
            Utils.logd(TAG, "enterTestMode ans: " + ans);

            Message msg = mHandler.obtainMessage(ENTER_RESULT, ans, -1);
            msg.sendToTarget();
          }
        };

    Thread thread = new Thread(null, runnable);
    thread.start();

    return true;
  }

  public boolean quitTestMode(Context context) {
    showToast(R.string.test_mode_exiting, Toast.LENGTH_SHORT);
    TestModeUtils.releasePartialWakeLock(mPartialWakeLock);

    // mark test mode as inactive
    SystemProperties.set("persist.sys.bt.model_test", "false");

    int ans = mTestModeUtils.quitTestMode();
    Utils.logd(TAG, "quitTestMode ans: " + ans);

    // Only a return of 0 from TestModeUtils.quitTestMode counts as success.
    return (0 == ans);
  }

  private void showToast(int STR_ID, int DURATION) {
    Toast.makeText(this, STR_ID, DURATION).show();
  }

  private BroadcastReceiver mBroadcastReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          Utils.logv(TAG, "action = " + action);

          if (action.equals(BluetoothAdapter.ACTION_BLE_STATE_CHANGED)) {
            int state =
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            Utils.logd(TAG, "ACTION_BLE_STATE_CHANGED state: " + state);

            if (BluetoothAdapter.STATE_OFF == state) {
              enterTestMode(context);
            }
          }
        }
      };

  private Handler mHandler =
      new Handler() {
        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
            case ENTER_RESULT:
              // 0 is success, shown in blue; any other value is failure, shown in red.
              if (0 == msg.arg1) {
                Utils.logd(TAG, "handleMessage: enterTestMode Succ");
                mTextView.setText(R.string.test_mode_enter_succ);
                mTextView.setTextColor(Color.BLUE);
              } else {
                Utils.logd(TAG, "handleMessage: enterTestMode Failed");
                mTextView.setText(R.string.test_mode_enter_fail);
                mTextView.setTextColor(Color.RED);
              }
              break;
            default:
              break;
          }
        }
      };
}
