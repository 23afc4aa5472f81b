/*
 * Stand-in for the status codes of the Wi-Fi HAL (android.hardware.wifi@1.0), which these
 * machines lack. Only the code the app reads is here.
 */
package android.hardware.wifi.V1_0;

public final class WifiStatusCode {
    public static final int SUCCESS = 0;
}
