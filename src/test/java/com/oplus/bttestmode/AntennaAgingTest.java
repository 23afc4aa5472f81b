/*
 * Opens the signaling and non-signaling antenna aging screens from the main menu and checks the
 * ordered commands they send, their toasts and their progress dialog. The signaling screen enters
 * test mode on a worker thread, so its tests first call enter, which polls for the success toast;
 * begin then types count and interval and clicks Begin. Runs continue off the main thread, so the
 * tests poll with Menu.await and compare command counts across sleeps. The leaving tests check
 * that destroy stops a run and leaves Bluetooth off.
 */
package com.oplus.bttestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The antenna aging screens, signaling and non-signaling. */
@RunWith(RobolectricTestRunner.class)
public class AntennaAgingTest {
    /**
     * Shared by the setup method and the leaving tests, which enable Bluetooth before destroy to
     * show that leaving turns it off.
     */
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void bleOffWhileBluetoothIsOff() {
        // Makes the shadow adapter report BLE scanning as not always available, so BLE is off
        // whenever Bluetooth is off for the screens under test.
        shadowOf(mAdapter).setBleScanAlwaysAvailable(false);
    }

    @Test
    public void entersTestModeAndSwitchesTheChainCountTimes() throws Exception {
        BtAntennaAgingTest screen = enter(Menu.start(BtAntennaAgingTest.class,
                R.string.bt_asd_switch_title));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts enabled under Robolectric, as BtTestModeTest checks, so opening this screen
        // is what turned it off.
        assertFalse(wifi.isWifiEnabled());

        // Count 3 with a 10 ms interval gives three switches, alternating from chain 0: 0, 1, 0.
        Dialog progress = begin(screen, "3", "10");
        // The end toast is shown once the worker has done every switch; the progress dialog is
        // already dismissed by then.
        Menu.await(() -> Menu.toasted(screen, R.string.bt_Antenna_Aging_test_end));
        assertFalse(progress.isShowing());
        assertEquals(Arrays.asList("enterTestMode", "sendAsdCommand chain=0",
                "sendAsdCommand chain=1", "sendAsdCommand chain=0"), Menu.commands());
    }

    @Test
    public void beginWhileARunIsAliveWarnsAndLeavingStopsTheRun() throws Exception {
        ActivityController<BtAntennaAgingTest> controller =
                Menu.start(BtAntennaAgingTest.class, R.string.bt_asd_switch_title);
        BtAntennaAgingTest screen = enter(controller);
        // 100000 switches keep the first run alive, so the second Begin meets it and only toasts
        // the running warning.
        begin(screen, "100000", "5");
        begin(screen, "100000", "5");
        assertTrue(Menu.toasted(screen, R.string.bt_Antenna_Aging_test_running_wanning));

        mAdapter.enable();
        controller.destroy();
        assertTrue(Menu.commands().contains("quitTestMode"));
        assertFalse(mAdapter.isEnabled());
        // Two counts taken 50 ms apart must match, showing the worker sent nothing after destroy
        // returned.
        Thread.sleep(50);
        int sent = Menu.commands().size();
        Thread.sleep(50);
        assertEquals(sent, Menu.commands().size());
    }

    @Test
    public void leavingWhileEnteringTestModeWaitsForItThenQuits() {
        // Destroyed before the success toast: the screen still sends quitTestMode after
        // enterTestMode, and nothing else is sent.
        Menu.start(BtAntennaAgingTest.class, R.string.bt_asd_switch_title).destroy();
        assertEquals(Arrays.asList("enterTestMode", "quitTestMode"), Menu.commands());
    }

    @Test
    public void beginWithoutANumberWarnsAndStartsNoRun() throws Exception {
        // Only the signaling screen enters test mode on opening, so only it needs enter; the
        // non-signaling one is used at once.
        Activity[] screens = {
            enter(Menu.start(BtAntennaAgingTest.class, R.string.bt_asd_switch_title)),
            Menu.start(BtAntennaAgingTestNonSig.class, R.string.bt_asd_switch_title_non_sig).get(),
        };
        for (Activity screen : screens) {
            // An empty count shows no dialog; getLatestDialog is null because nothing earlier in
            // this test showed one.
            assertNull(begin(screen, "", "10"));
            assertTrue(Menu.toasted(screen, R.string.bt_text_input_invalid));
        }
    }

    @Test
    public void leavingANonSignalingRunClosesItsDialogAndEndsTheRun() throws Exception {
        ActivityController<BtAntennaAgingTestNonSig> controller = Menu.start(
                BtAntennaAgingTestNonSig.class, R.string.bt_asd_switch_title_non_sig);
        BtAntennaAgingTestNonSig screen = controller.get();
        Dialog progress = begin(screen, "100000", "5");
        controller.destroy();
        // The dialog is dismissed by destroy itself, before the end toast arrives from the worker.
        assertFalse(progress.isShowing());
        Menu.await(() -> Menu.toasted(screen, R.string.bt_Antenna_Aging_test_end));
    }

    @Test
    public void nonSignalingRunSwitchesSendsTheFixedBurstAndQuitsEachTime() throws Exception {
        ActivityController<BtAntennaAgingTestNonSig> controller = Menu.start(
                BtAntennaAgingTestNonSig.class, R.string.bt_asd_switch_title_non_sig);
        BtAntennaAgingTestNonSig screen = controller.get();
        // Count 2 gives chain 0 then chain 1, and each switch is followed by the same burst and
        // its own quitTestMode.
        Dialog progress = begin(screen, "2", "10");
        Menu.await(() -> Menu.toasted(screen, R.string.bt_Antenna_Aging_test_end));
        assertFalse(progress.isShowing());
        String burst = "sendTxOnlyBurstCmd hopping=0 channel=39 power=11 pattern=4 type=15";
        assertEquals(Arrays.asList("sendAsdCommand chain=0", burst, "quitTestMode",
                "sendAsdCommand chain=1", burst, "quitTestMode"), Menu.commands());

        mAdapter.enable();
        controller.destroy();
        // The non-signaling screen also turns Bluetooth off on leaving, though it never entered
        // test mode on opening.
        assertFalse(mAdapter.isEnabled());
    }

    /** Waits until the screen has entered test mode on its worker thread. */
    private static <T extends Activity> T enter(ActivityController<T> controller)
            throws InterruptedException {
        // The activity is taken before waiting, so the await lambda checks toasts on the same
        // instance that is returned.
        T screen = controller.get();
        Menu.await(() -> Menu.toasted(screen, R.string.enterTestModeSucc));
        return screen;
    }

    /** Types the count and interval, clicks Begin and lets its 500 ms pass; returns the dialog. */
    private static Dialog begin(Activity screen, String count, String interval) {
        ((EditText) screen.findViewById(R.id.editText_switch_total_times)).setText(count);
        ((EditText) screen.findViewById(R.id.editText_switch_interval)).setText(interval);
        screen.findViewById(R.id.button_test_begin).performClick();
        // Clicking Begin is followed by 500 ms of idle time on the main looper, matching the delay
        // documented for the helper.
        Menu.idleFor(500);
        // The most recent dialog shown in this test, which can be one from an earlier begin call;
        // null only if none has been shown.
        return ShadowDialog.getLatestDialog();
    }
}
