/*
 * Wraps a native library for Bluetooth test-mode and SAR commands behind a Java object: each
 * public method passes its arguments unchanged to a private native method of the same shape. The
 * library is loaded and class-level native setup runs once when the class is initialised, and each
 * constructor then runs per-object native setup. Results coming back go through onReceivedTestData
 * and onSendCmdSuccess, which turn a value into a message on the Handler given to the constructor.
 * The two static helpers guard a caller's wake lock so that acquire and release stay balanced.
 */
package com.oplus.bttestmode;

import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

public class TestModeUtils {
	
    private static final String TAG = "TestModeUtils";
    /**
     * Target for the result messages built in the two callbacks; the no-argument constructor
     * leaves it null.
     */
    private Handler mHandler;

    static {
        // The library must be loaded before classInitNative runs, or the native call has no
        // implementation and throws UnsatisfiedLinkError.
        System.loadLibrary("bttestmode");
        classInitNative();
    }

    TestModeUtils(Handler handler) {
        mHandler=handler;
        initNative();
    }

    TestModeUtils() {
    	mHandler = null;
        initNative();
    }

    /**
     * Synchronized, like quitTestMode and enterBtSarTestMode, so these mode changes on one object
     * never overlap each other; the plain send methods take no lock.
     */
    public synchronized int enterTestMode() {
        return enterTestModeNative();
    }
    
    public synchronized int quitTestMode() {
        return quitTestModeNative();
    }
    
    public void sendTestCommand(int command,boolean enabel2M) {
    	sendTestCommandNative(command,enabel2M);
    }

    /**
     * Send the single-carrier transmit commands.
     *
     * @param channel the channel to transmit
     * @param power the transmit power
     * @param type the transmit type
     */
    public void sendCwtxCommand(int channel, int power, int type) {
        sendCwtxCommandNative(channel, power, type);
    }

    public void sendTxOnlyBurstCmd(int enableHopping, int channel, int power, int pattern, int type) {
        sendTxOnlyBurstCmdNative(enableHopping, channel, power, pattern, type);
    }

    public void sendRxOnlyBurstCmd(int enableHopping, int channel, int power, int pattern, int type) {
        sendRxOnlyBurstCmdNative(enableHopping, channel, power, pattern, type);
    }

    public void sendRxBurstStatsCmd() {
        sendRxBurstStatsCmdNative();
    }

    public void sendRxBurstConfigCmd(int packetNum) {
        sendRxBurstConfigCmdNative(packetNum);
    }

    public void sendDualTxCmd() {
        sendDualTxCmdNative();
    }

    public void sendHciResetCmd() {
        sendHciResetCmdNative();
    }
    
    /**
     * Send command to switch one chain.
     *
     * @param chain 0x00 means chain0, 0x01 means chain1
     */
    public void sendAsdCommand(int chain) {
        sendAsdCommandNative(chain);
    }

    /**
     * Send command to enter bt sar test mode.
     */
    public synchronized int enterBtSarTestMode(boolean bleSarTestMode) {
        return enterBtSarTestModeNative(bleSarTestMode);
    }

    /**
     * Send command to set br/edr/ble sar power.
     *
     */
    public void sendSarValueCommand(int brValue, int edrValue, int bleValue) {
        sendSarValueCommandNative(brValue, edrValue, bleValue);
    }

    /**
     * Send command to set bt sar state.
     *
     */
    public boolean sendSarStateCommand(int sarState) {
        return sendSarStateCommandNative(sarState);
    }

    public void destory() {
    	destoryNative();
    }
    
    /**
     * The value goes in as the message obj, boxed to an Integer, so a handler for MSG_ReceivedData
     * reads msg.obj rather than arg1.
     */
    private void onReceivedTestData(int value) {
    	Utils.logd(TAG, "onReceivedTestData()");
    	mHandler.obtainMessage(Utils.MSG_ReceivedData,value).sendToTarget();
    }

    private void onSendCmdSuccess(int command) {
        Utils.logd(TAG, "onSendCmdSuccess command: " + command);
        Message msg = new Message();
        msg.what = Utils.MSG_SEND_CMD_SUCESS;
        msg.arg1 = command;
        // Placing the message at the front means it is handled before anything already waiting in
        // the queue, with the command code carried in arg1.
        mHandler.sendMessageAtFrontOfQueue(msg);
    }
    
    /**
     * Checking isHeld first keeps a reference-counted lock at one hold, so a single release from
     * releasePartialWakeLock frees it even after repeated acquire calls.
     */
    protected static void acquirePartialWakeLock(PowerManager.WakeLock wakeLock) {
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    protected static void releasePartialWakeLock(PowerManager.WakeLock wakeLock) {
        // Releasing a lock that is not held throws a RuntimeException, so the check makes a second
        // release call harmless.
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    private static native void classInitNative();
    private        native void initNative();

    // enter test mode
    private native int enterTestModeNative();
    
    private native int quitTestModeNative();
    
    private native void sendTestCommandNative(int command);

    private native void sendTestCommandNative(int command, boolean enable2M);

    private native void sendCwtxCommandNative(int channel, int power, int type);

    private native void sendTxOnlyBurstCmdNative(int enableHopping, int channel, int power, int pattern, int type);

    private native void sendRxOnlyBurstCmdNative(int enableHopping, int channel, int power, int pattern, int type);

    private native void sendRxBurstStatsCmdNative();

    private native void sendRxBurstConfigCmdNative(int packetNum);
    
    private native void sendDualTxCmdNative();

    private native void sendHciResetCmdNative();

    private native void sendAsdCommandNative(int chain);

    private native int enterBtSarTestModeNative(boolean bleSarTestMode);

    private native void sendSarValueCommandNative(int brValue, int edrValue, int bleValue);

    private native boolean sendSarStateCommandNative(int sarState);
        
    private native void destoryNative();
}
