/*
 * Stand-in for the vendor's Wi-Fi manager, a platform service that these machines lack. Only the
 * members the app calls are here; each reports its call through android.util.Log under the tag
 * "OplusWifiManager" and answers true, as the Wi-Fi chip is not there to be driven.
 */
package android.net.wifi;

import android.content.Context;
import android.util.Log;

public class OplusWifiManager {
    private static final String TAG = "OplusWifiManager";

    public OplusWifiManager(Context context) {
    }

    public boolean setWifiSmartAntennaAction(int action) {
        Log.i(TAG, "setWifiSmartAntennaAction action=" + action);
        return true;
    }

    public boolean changeConnectionMode(int mode) {
        Log.i(TAG, "changeConnectionMode mode=" + mode);
        return true;
    }

    public boolean setupFTMdaemon() {
        Log.i(TAG, "setupFTMdaemon");
        return true;
    }

    public boolean resetConnectionMode() {
        Log.i(TAG, "resetConnectionMode");
        return true;
    }

    public boolean executeDriverCommand(String command) {
        Log.i(TAG, "executeDriverCommand " + command);
        return true;
    }
}
