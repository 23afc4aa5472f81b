/*
 * Stand-in for the vendor's Bluetooth adapter extension, a platform service that these machines
 * lack. Only the members the app calls are here; each reports its call through android.util.Log
 * under the tag "BluetoothAdapterExtImpl" instead of reaching the controller.
 */
package android.bluetooth;

import android.util.Log;

public class BluetoothAdapterExtImpl {
    private static final String TAG = "BluetoothAdapterExtImpl";
    private static final BluetoothAdapterExtImpl sInstance = new BluetoothAdapterExtImpl();

    public static BluetoothAdapterExtImpl getInstance() {
        return sInstance;
    }

    public void triggerFirmwareCrash() {
        Log.i(TAG, "triggerFirmwareCrash");
    }
}
