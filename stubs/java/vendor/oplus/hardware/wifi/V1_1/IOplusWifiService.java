/*
 * Stand-in for the vendor's Wi-Fi HAL service (vendor.oplus.hardware.wifi@1.1), which these
 * machines lack. Only the members the app calls are here. getService() hands out a local service
 * whose calls report themselves through android.util.Log under the tag "IOplusWifiService" and
 * answer WifiStatusCode.SUCCESS, as the Wi-Fi chip is not there to be driven.
 */
package vendor.oplus.hardware.wifi.V1_1;

import android.hardware.wifi.V1_0.WifiStatusCode;
import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Log;

public interface IOplusWifiService {

    @FunctionalInterface
    interface executeDriverCommandCallback {
        void onValues(int status, String value);
    }

    static IOplusWifiService getService() throws RemoteException {
        return StandIn.INSTANCE;
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    int setWifiSmartAntennaAction(int action) throws RemoteException;

    int changeConnectionMode(int mode) throws RemoteException;

    int setupFTMdaemon() throws RemoteException;

    int resetConnectionMode() throws RemoteException;

    void executeDriverCommand(String command, executeDriverCommandCallback callback)
            throws RemoteException;

    /** The local service: it reports each call and answers SUCCESS. */
    final class StandIn implements IOplusWifiService {
        private static final String TAG = "IOplusWifiService";
        static final StandIn INSTANCE = new StandIn();

        @Override
        public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
            // The local service never dies, so the recipient is never called.
            return true;
        }

        @Override
        public int setWifiSmartAntennaAction(int action) {
            Log.i(TAG, "setWifiSmartAntennaAction action=" + action);
            return WifiStatusCode.SUCCESS;
        }

        @Override
        public int changeConnectionMode(int mode) {
            Log.i(TAG, "changeConnectionMode mode=" + mode);
            return WifiStatusCode.SUCCESS;
        }

        @Override
        public int setupFTMdaemon() {
            Log.i(TAG, "setupFTMdaemon");
            return WifiStatusCode.SUCCESS;
        }

        @Override
        public int resetConnectionMode() {
            Log.i(TAG, "resetConnectionMode");
            return WifiStatusCode.SUCCESS;
        }

        @Override
        public void executeDriverCommand(String command, executeDriverCommandCallback callback) {
            Log.i(TAG, "executeDriverCommand " + command);
            callback.onValues(WifiStatusCode.SUCCESS, "");
        }
    }
}
