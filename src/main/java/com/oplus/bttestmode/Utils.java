/*
 * Collects shared constants and helpers for the test-mode code: message and command codes, a
 * tag-prefixing logger, and reads and writes of Bluetooth system properties. setAntennaParameters
 * writes the firmware and chain properties and useAntennaParameters reads them back, so the two
 * must agree on the string forms "true"/"false" and the chain digits. interruptAndJoin stops
 * worker threads, and getSystemProperty reads a property through reflection, falling back to the
 * given default.
 */
package com.oplus.bttestmode;

import android.os.SystemProperties;
import android.util.Log;

import java.lang.reflect.Method;

public class Utils {
    public static final String PROPERTITY_BLUETOOTH_SOC_ALWAYS_ON = "persist.bluetooth.soc.alwayson";
	public static final String FIRMWARE_PROP="persist.bluetooth.bluetooth_bttestmode_firmware";
    public static final String CHAIN_PROP = "persist.bluetooth.oplus.bluetooth_bttestmode_chain";
    /**
     * Both flags start true, so logv and logd output is on; logw and loge ignore them and always
     * log.
     */
    private static boolean sV = true;
    private static boolean sD = true;
    private static final String U_TAG = "BTengineering";
    public static final int CHAIN0 = 0;
    public static final int CHAIN1 = 1;
    public static final int DUAL_CHAIN = 10;
    
    public static final int MSG_Start_Test=50;
    public static final int MSG_Test_END=60;
    public static final int MSG_Test_Mode=70;
    public static final int MSG_Transmitter2402 = 12402;
    public static final int MSG_Receiver2402 = 22402;
    public static final int MSG_Transmitter2440 = 12440;
    public static final int MSG_Receiver2440 = 22440;
    public static final int MSG_Transmitter2480 = 12480;
    public static final int MSG_Receiver2480 = 22480;
    public static final int MSG_TestEnd = 0xBB8;
    public static final int MSG_ReceivedData=0xFA0;
    public static final int MSG_SEND_CMD_SUCESS = 0x1388;

    /**
     * Each CMD_ value equals the MSG_ constant with the same suffix, e.g. CMD_Receiver2440 and
     * MSG_Receiver2440 are both 22440.
     */
    public static final int CMD_Transmitter2402 = 12402;
    public static final int CMD_Receiver2402 = 22402;
    public static final int CMD_Transmitter2440 = 12440;
    public static final int CMD_Receiver2440 = 22440;
    public static final int CMD_Transmitter2480 = 12480;
    public static final int CMD_Receiver2480 = 22480;
    public static final int CMD_TestEnd = 0xBB8;
    
    public static void logv(String tag, String msg) {
        // Every message is logged under the single tag BTengineering with the caller's tag as a
        // prefix, e.g. logv("X", "y") logs "X | y".
        if (sV)
            Log.v(U_TAG, tag+" | "+msg);
    }

    public static void logd(String tag, String msg) {
        if (sD)
            Log.d(U_TAG, tag+" | "+msg);
    }

    public static void logw(String tag, String msg) {
            Log.w(U_TAG, tag+" | "+msg);
    }

    public static void loge(String tag, String msg) {
            Log.e(U_TAG, tag+" | "+msg);
    }

    public static void setSocAlwaysOn(boolean socAlwaysOn) {
        // An unset property reads as true, so setSocAlwaysOn(true) writes nothing and
        // setSocAlwaysOn(false) writes "false"; the log shows the current value, not the requested
        // one.
        boolean tAlwaysOn = SystemProperties.getBoolean(PROPERTITY_BLUETOOTH_SOC_ALWAYS_ON, true);
        logd(U_TAG, "setSocAlwaysOn, socAlwaysOn: " + tAlwaysOn);

        if (tAlwaysOn != socAlwaysOn) {
            logd(U_TAG, "setSocAlwaysOn, set socAlwaysOn");
            SystemProperties.set(PROPERTITY_BLUETOOTH_SOC_ALWAYS_ON, socAlwaysOn ? "true" : "false");
        }
    }
    static void setAntennaParameters(boolean useTestFirmware, int chain) {

        logd(U_TAG, "setAntennaParameters, useTestFirmware: " + useTestFirmware + ", chain: " + chain);
        if(useTestFirmware) {
            SystemProperties.set(FIRMWARE_PROP, "true");
            // Any other chain value leaves CHAIN_PROP as it was, e.g. chain 5 sets the firmware
            // property to "true" but keeps an earlier "-1" or digit.
            if (chain == CHAIN1 || chain == CHAIN0 || chain == DUAL_CHAIN) {
                SystemProperties.set(CHAIN_PROP, Integer.toString(chain));
            }
        } else {
            SystemProperties.set(FIRMWARE_PROP, "false");
            SystemProperties.set(CHAIN_PROP, "-1");
        }
    }

    static boolean useAntennaParameters() {
        String use = SystemProperties.get(FIRMWARE_PROP, "false");
        String chain = SystemProperties.get(CHAIN_PROP, "-1");
        logd(U_TAG, "useAntennaParameters, use: " + use + ", chain: " + chain);

        // Only chains "0" and "1" count, so after setAntennaParameters(true, DUAL_CHAIN) the
        // stored "10" makes this return false.
        return ("true".equals(use) && ("1".equals(chain) || "0".equals(chain)));
    }

    /**
     * Interrupts each thread that is not null and waits for it to end. A thread that ends its
     * loop on an interrupt is then done before the caller goes on.
     */
    static void interruptAndJoin(Thread... threads) {
        for (Thread thread : threads) {
            if (thread != null) {
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    logw(U_TAG, "interruptAndJoin: " + e);
                }
            }
        }
    }

    static String getSystemProperty(String key, String def) {
        String prop = def;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");

            Method method = c.getMethod("get", String.class, String.class);
            if (method != null) {
                // get is static, so the first invoke argument is not used as a receiver; any
                // reflection failure is caught below and def is returned.
                prop = (String)method.invoke(c, key, def);
                logd(U_TAG, "value"+prop);
            }
        } catch (Exception ex) {
            logd(U_TAG, "getSystemProperty: ex = " + ex);
        }
        return prop;
    }
}
