/*
 * Offers a button that asks the Bluetooth extension adapter to trigger a firmware crash. onCreate
 * switches Bluetooth on if it is off, and each click rechecks the adapter, so the request is sent
 * only while Bluetooth is enabled.
 */
package com.oplus.bttestmode;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapterExtImpl;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class BtCrashActivity extends Activity {
    private static final String TAG = "BtCrashActivity";

    private BluetoothAdapterExtImpl mBluetoothAdapterExt = null;

    private BluetoothAdapter mBluetoothAdapter = null;

    private Button mCrashButton = null;

    private boolean mBlueEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetoothcrash);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapterExt = BluetoothAdapterExtImpl.getInstance();
        mBlueEnabled = mBluetoothAdapter.isEnabled();
        // enable() returns before the adapter is on, so an early click may still find Bluetooth
        // off; the click handler rechecks.
        if (!mBlueEnabled) {
            Toast.makeText(this, R.string.open_bluetooth, Toast.LENGTH_LONG).show();
            mBluetoothAdapter.enable();
        }
        mCrashButton = (Button) findViewById(R.id.crashButton);
        mCrashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mBlueEnabled = mBluetoothAdapter.isEnabled();
                if (mBlueEnabled)
                    try {
                        triggerFirmwareCrash();
                    } catch (RemoteException e) {
                        Log.e(TAG, "", e);
                    }
                else
                    Utils.logw(TAG, "Bluetooth not enable");
            }
        });
    }

    /**
     * RemoteException passes up to the click handler, which logs it.
     */
    public void triggerFirmwareCrash() throws RemoteException {
        Utils.logw(TAG, "Send the BluetoothCrashCommand");
        mBluetoothAdapterExt.triggerFirmwareCrash();
    }
}
