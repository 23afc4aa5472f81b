/*
 * Stand-in for libbttestmode, the device library that drives the Bluetooth controller in test
 * mode. These machines have no controller, so every command is reported through android.util.Log
 * under the tag "bttestmode", with its arguments, as the device library logs to logcat; nothing
 * reaches a radio. Test mode commands are accepted (0), the SAR state command answers true, and
 * the BLE test commands call back TestModeUtils as the device library does: onSendCmdSuccess after
 * each command and, on the test-end command after a receiver test, onReceivedTestData first with
 * the number of packets received, which is always 0 here.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define TAG "bttestmode"
#define CMD_TEST_END 3000

static jmethodID sOnReceivedTestData;
static jmethodID sOnSendCmdSuccess;
/* Whether the last BLE command started a receiver test (22402, 22440, 22480). */
static int sReceiving;

static void report(JNIEnv *env, const char *format, ...) {
    char message[256];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof(message), format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, TAG);
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_classInitNative(
        JNIEnv *env, jclass clazz) {
    sOnReceivedTestData = (*env)->GetMethodID(env, clazz, "onReceivedTestData", "(I)V");
    sOnSendCmdSuccess = (*env)->GetMethodID(env, clazz, "onSendCmdSuccess", "(I)V");
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_initNative(
        JNIEnv *env, jobject thiz) {
}

JNIEXPORT jint JNICALL Java_com_oplus_bttestmode_TestModeUtils_enterTestModeNative(
        JNIEnv *env, jobject thiz) {
    report(env, "enterTestMode");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_oplus_bttestmode_TestModeUtils_quitTestModeNative(
        JNIEnv *env, jobject thiz) {
    report(env, "quitTestMode");
    return 0;
}

static void sendTestCommand(JNIEnv *env, jobject thiz, jint command, jboolean enable2M) {
    report(env, "sendTestCommand command=%d enable2M=%s", command, enable2M ? "true" : "false");
    if (command == CMD_TEST_END) {
        if (sReceiving) {
            (*env)->CallVoidMethod(env, thiz, sOnReceivedTestData, 0);
        }
        sReceiving = 0;
    } else {
        sReceiving = command / 10000 == 2;
    }
    (*env)->CallVoidMethod(env, thiz, sOnSendCmdSuccess, command);
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_sendTestCommandNative__I(
        JNIEnv *env, jobject thiz, jint command) {
    sendTestCommand(env, thiz, command, JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_sendTestCommandNative__IZ(
        JNIEnv *env, jobject thiz, jint command, jboolean enable2M) {
    sendTestCommand(env, thiz, command, enable2M);
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_sendCwtxCommandNative(
        JNIEnv *env, jobject thiz, jint channel, jint power, jint type) {
    report(env, "sendCwtxCommand channel=%d power=%d type=%d", channel, power, type);
}

static void reportBurst(JNIEnv *env, const char *command, jint enableHopping, jint channel,
        jint power, jint pattern, jint type) {
    report(env, "%s hopping=%d channel=%d power=%d pattern=%d type=%d", command, enableHopping,
            channel, power, pattern, type);
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_sendTxOnlyBurstCmdNative(
        JNIEnv *env, jobject thiz, jint enableHopping, jint channel, jint power, jint pattern,
        jint type) {
    reportBurst(env, "sendTxOnlyBurstCmd", enableHopping, channel, power, pattern, type);
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_sendRxOnlyBurstCmdNative(
        JNIEnv *env, jobject thiz, jint enableHopping, jint channel, jint power, jint pattern,
        jint type) {
    reportBurst(env, "sendRxOnlyBurstCmd", enableHopping, channel, power, pattern, type);
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_sendRxBurstStatsCmdNative(
        JNIEnv *env, jobject thiz) {
    report(env, "sendRxBurstStatsCmd");
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_sendRxBurstConfigCmdNative(
        JNIEnv *env, jobject thiz, jint packetNum) {
    report(env, "sendRxBurstConfigCmd packetNum=%d", packetNum);
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_sendDualTxCmdNative(
        JNIEnv *env, jobject thiz) {
    report(env, "sendDualTxCmd");
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_sendHciResetCmdNative(
        JNIEnv *env, jobject thiz) {
    report(env, "sendHciResetCmd");
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_sendAsdCommandNative(
        JNIEnv *env, jobject thiz, jint chain) {
    report(env, "sendAsdCommand chain=%d", chain);
}

JNIEXPORT jint JNICALL Java_com_oplus_bttestmode_TestModeUtils_enterBtSarTestModeNative(
        JNIEnv *env, jobject thiz, jboolean bleSarTestMode) {
    report(env, "enterBtSarTestMode ble=%s", bleSarTestMode ? "true" : "false");
    return 0;
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_sendSarValueCommandNative(
        JNIEnv *env, jobject thiz, jint brValue, jint edrValue, jint bleValue) {
    report(env, "sendSarValueCommand br=%d edr=%d ble=%d", brValue, edrValue, bleValue);
}

JNIEXPORT jboolean JNICALL Java_com_oplus_bttestmode_TestModeUtils_sendSarStateCommandNative(
        JNIEnv *env, jobject thiz, jint sarState) {
    report(env, "sendSarStateCommand state=%d", sarState);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_oplus_bttestmode_TestModeUtils_destoryNative(
        JNIEnv *env, jobject thiz) {
}
