/*
 * Shows the Bluetooth test menu as a preference screen and keeps the chosen antenna chain applied.
 * Creating the screen turns Bluetooth off and calls Utils.setSocAlwaysOn(false); destroying it
 * calls setSocAlwaysOn(true) and releases TestModeUtils. The chain is read from a system property
 * on resume and from the antenna list preference when that changes. Each preference click first
 * sends the chain as an ASD command when it is 0 or 1, then falls through to the preference's own
 * handling. Only the firmware version entry does extra work here.
 */
package com.oplus.bttestmode;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Main extends PreferenceActivity
                         implements Preference.OnPreferenceClickListener {
    private static final String TAG = "Main";

    private static final String BT_TEST_MODE = "bt_test_mode";
    private static final String BLE_TEST_MODE = "ble_test_mode";
    private static final String BT_SINGLE_CARRIER = "bt_single_carrier";
    private static final String BT_SAR_SIGNALING_TEST = "bt_sar_signaling_test";
    private static final String BT_FIRMWARE_VERSION = "tool_bt_version";
    private static final String ANT_SELECT_KEY = "antennaListPreference";
    private Preference mBtTestModePre;
    private Preference mBleTestModePre;
    private Preference mBtSingleCarrier;
    private Preference mBtSARSingalingTest;
    private Preference mWirelessBtVersion;
    private ListPreference mAntennaListPreference;
    private BTTestOnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener
            = new BTTestOnSharedPreferenceChangeListener();
    /**
     * Chain sent on preference clicks. A value of -1 means the default chain, and only 0 or 1 is
     * actually sent.
     */
    private int mChain = 0;
    /**
     * Set by the first Bluetooth enable that pressBtVersion requests, so it requests an enable at
     * most once per activity instance.
     */
    private boolean mBtdisable = false;
    private TestModeUtils mTestModeUtils = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main);

        mBtTestModePre = findPreference(BT_TEST_MODE);
        mBtTestModePre.setOnPreferenceClickListener(this);

        mBleTestModePre = findPreference(BLE_TEST_MODE);
        mBleTestModePre.setOnPreferenceClickListener(this);

        mBtSingleCarrier = findPreference(BT_SINGLE_CARRIER);
        mBtSingleCarrier.setOnPreferenceClickListener(this);

        mWirelessBtVersion = findPreference(BT_FIRMWARE_VERSION);
        mWirelessBtVersion.setOnPreferenceClickListener(this);

        mBtSARSingalingTest = findPreference(BT_SAR_SIGNALING_TEST);
        mBtSARSingalingTest.setOnPreferenceClickListener(this);

        mAntennaListPreference = (ListPreference) findPreference(ANT_SELECT_KEY);
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistered in onDestroy using the same listener object.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        mTestModeUtils = new TestModeUtils();
        closeBluetooth();

        Utils.setSocAlwaysOn(false);
    }

    @Override
    public void onResume() {
        Utils.logd(TAG, "onResume");
        // The property holds the chain number and defaults to -1 when unset; -1 is shown as
        // Default.
        mChain = Integer.parseInt(SystemProperties.get(Utils.CHAIN_PROP, "-1"));
        if (mChain == -1) {
            mAntennaListPreference.setSummary("Current Antenna: Default");
            mAntennaListPreference.setValue("-1");
        } else {
            mAntennaListPreference.setSummary("Current Antenna: " + Integer.toString(mChain));
            mAntennaListPreference.setValue(Integer.toString(mChain));
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Utils.logd(TAG, "onDestroy");
        Utils.setSocAlwaysOn(true);
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        mTestModeUtils.destory();
        mTestModeUtils = null;
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Utils.logd(TAG, "onPreferenceClick: preference: " + preference);

        // Runs on every preference click, before the branch below, so the saved chain is sent
        // whichever entry was chosen.
        if (mTestModeUtils != null &&
                (mChain == 0 || mChain == 1)) {
            mTestModeUtils.sendAsdCommand(mChain);
            Utils.logd(TAG, "onPreferenceClick: sendAsdCommand chain = " + mChain);
        }

        if (preference == mBtTestModePre) {
            Utils.logd(TAG, "click the bt_test_mode preference");
        } else if (preference == mBleTestModePre) {
            Utils.logd(TAG, "click the ble_test_mode preference");
        } else if (preference == mBtSingleCarrier) {
            Utils.logd(TAG, "click the bt_single_carrier preference");
        } else if (preference == mWirelessBtVersion) {
            pressBtVersion();
            Utils.logd(TAG, "click the bt_firmware_version preference");
        } else if (preference == mBtSARSingalingTest) {
            Utils.logd(TAG, "click the BT_SAR_SIGNALING_TEST preference");
        } else {
            Utils.logd(TAG, "Unknown preference");
        }

        // Returning false leaves the click unhandled, so the preference's own intent or default
        // action still runs.
        return false;
    }

    /**
     * Returns true when Bluetooth is already off or the disable request is accepted. If the
     * request is refused, it shows a toast, finishes the activity and returns false.
     */
    public boolean closeBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter.isEnabled()) {
            if (!bluetoothAdapter.disable()) {
                Utils.logw(TAG, "openBluetooth() failed, finish!!!");
                Toast.makeText(this, R.string.bt_open_fail, Toast.LENGTH_SHORT).show();
                finish();
                return false;
            }
        }
        return true;
    }

    private void pressBtVersion() {
        // An empty property means no version is known. In that case Bluetooth is switched on once
        // if it is off, and the summary shows the failure text instead.
        String btVersion = Utils.getSystemProperty("bluetooth.fwversion", "");
        Utils.logd(TAG, "btVersion = " + btVersion);
        if (btVersion.equals("")) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled() && !mBtdisable) {
                mBtdisable = true;
                boolean ret = bluetoothAdapter.enable();
                Utils.logd(TAG, "BTLog_KEY--disable =" + String.valueOf(ret));
            }
            btVersion = getString(R.string.get_bt_version_failed);
        }
        findPreference(BT_FIRMWARE_VERSION).setSummary(btVersion);
    }

    private class BTTestOnSharedPreferenceChangeListener
                              implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Utils.logd(TAG, "onSharedPreferenceChanged: sharedPreferences: " + sharedPreferences +
                            ", key: " + key);
            // Only the antenna key matters here. Its summary shows the chosen entry label, or
            // Default for value -1, and mChain takes the parsed value for the next click.
            if(key.equals(ANT_SELECT_KEY)) {
                String chain = mAntennaListPreference.getEntry() + "";
                String chainValue = mAntennaListPreference.getValue();
                if ("-1".equals(chainValue)) {
                    mAntennaListPreference.setSummary("Current Antenna: Default");
                } else {
                    mAntennaListPreference.setSummary("Current Antenna: " + chain);
                }

                mChain = Integer.parseInt(chainValue);
            }
        }
    }

}
