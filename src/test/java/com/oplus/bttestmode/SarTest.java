/*
 * Drives the Bluetooth SAR screens through Robolectric: a test opens the mode-choice activity,
 * clicks a TX-mode radio and a test button, and hands the resulting intent to a new BtSarTest
 * activity. The helpers choose, enter and select carry that flow, with enter blocking until the
 * success toast appears. Results are checked against Menu's command log, the action-bar title and
 * the firmware and chain system properties. Each loop reads the log as a slice from a count taken
 * before its step, so commands left by earlier rows don't count.
 */
package com.oplus.bttestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The SAR mode choice and the SAR test screen. */
@RunWith(RobolectricTestRunner.class)
public class SarTest {

    @Test
    public void modeChoiceStartsTheSarTestWithTheChosenModes() {
        BtSarTestModeChoose choose =
                Menu.start(BtSarTestModeChoose.class, R.string.bt_sar_test).get();
        // Each row is {radio to click or 0 for none, test button, expected BT_SAR_TEST_MODE extra,
        // expected BT_TX_MODE extra}. The first row clicks no radio, so it checks that the TX mode
        // checked on opening yields 0.
        int[][] clicks = {
            {0, R.id.btn_br_edr_sar_signaling_test, 0, 0},
            {R.id.RadioButton_bt_tx_mimo, R.id.btn_bt_sar_non_signaling_test, 2, 2},
            {R.id.RadioButton_bt_tx_siso, R.id.btn_ble_sar_signaling_test, 1, 1},
        };
        for (int[] click : clicks) {
            // A zero skips the radio click and keeps whatever TX mode is already checked on this
            // activity, so the first row must run before any radio is clicked.
            if (click[0] != 0) {
                choose.findViewById(click[0]).performClick();
            }
            choose.findViewById(click[1]).performClick();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each row reads
            // only the activity that its own button started.
            Intent intent = shadowOf(choose).getNextStartedActivity();
            assertEquals(BtSarTest.class.getName(), intent.getComponent().getClassName());
            // A default of -1 makes a missing extra fail instead of passing as 0.
            assertEquals(click[2], intent.getIntExtra(BtSarTestModeChoose.BT_SAR_TEST_MODE, -1));
            assertEquals(click[3], intent.getIntExtra(BtSarTestModeChoose.BT_TX_MODE, -1));
        }
    }

    @Test
    public void entersSarTestModeAppliesTheTxModeAndQuitsOnLeaving() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        // Each row is {TX radio, test button, expected ble flag, command expected after entering,
        // action-bar title, firmware property, chain property}. The default row ends in an HCI
        // reset and keeps the chain at -1, MIMO sets firmware "true" and chain "10", and SISO
        // sends chain=0.
        Object[][] modes = {
            {R.id.RadioButton_bt_tx_default, R.id.btn_br_edr_sar_signaling_test, false,
                "sendHciResetCmd", "BR/EDR SAR signaling test ", "false", "-1"},
            {R.id.RadioButton_bt_tx_mimo, R.id.btn_ble_sar_signaling_test, true,
                "sendDualTxCmd", "BLE SAR signaling test MIMO", "true", "10"},
            {R.id.RadioButton_bt_tx_siso, R.id.btn_bt_sar_non_signaling_test, false,
                "sendAsdCommand chain=0", "SAR non-signaling test SISO", "false", "-1"},
        };
        for (Object[] mode : modes) {
            // The count taken before launch lets the check below take exactly the two commands
            // this launch sent.
            int before = Menu.commands().size();
            ActivityController<BtSarTest> controller = Menu.launch(BtSarTest.class,
                    choose((Integer) mode[0], (Integer) mode[1]));
            // Launching must already have turned Wi-Fi off, checked before waiting for test mode.
            assertFalse(wifi.isWifiEnabled());
            BtSarTest screen = enter(controller);
            List<String> sent = Menu.commands();
            assertEquals(Arrays.asList("enterBtSarTestMode ble=" + mode[2], mode[3]),
                    sent.subList(before, sent.size()));
            // In the default TX mode the title keeps a trailing space where a TX suffix would go,
            // as in "BR/EDR SAR signaling test ".
            assertEquals(mode[4], screen.getActionBar().getTitle().toString());
            assertEquals(mode[5], SystemProperties.get(Utils.FIRMWARE_PROP));
            assertEquals(mode[6], SystemProperties.get(Utils.CHAIN_PROP));

            // Destroying the activity must quit test mode and put both properties back to "false"
            // and "-1", so the next row starts from the same state.
            controller.destroy();
            assertEquals("quitTestMode", Menu.last());
            assertEquals("false", SystemProperties.get(Utils.FIRMWARE_PROP));
            assertEquals("-1", SystemProperties.get(Utils.CHAIN_PROP));
        }
    }

    @Test
    public void sarStateIsPackedFromTheSpinnersAndSentOnlyInTestMode() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Intent intent = choose(R.id.RadioButton_bt_tx_default, R.id.btn_br_edr_sar_signaling_test);
        // Bluetooth is switched on first, so the launch has to turn it off. Until the adapter
        // reports STATE_OFF the screen does not enter test mode.
        adapter.enable();
        BtSarTest screen = Menu.launch(BtSarTest.class, intent).get();
        assertFalse(adapter.isEnabled());
        View send = screen.findViewById(R.id.Button_send_bt_sar_state);
        // A send before test mode is entered only shows the enter-fail toast and adds no command.
        send.performClick();
        Menu.idleFor(0);
        assertEquals(screen.getString(R.string.test_mode_enter_fail),
                ShadowToast.getTextOfLatestToast());
        assertTrue(Menu.commands().isEmpty());

        // The success toast is awaited only after this STATE_OFF broadcast, which is the step that
        // lets the screen enter test mode.
        Menu.bluetoothState(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_OFF);
        Menu.await(() -> Menu.toasted(screen, R.string.test_mode_enter_succ));
        select(screen, R.id.Spinner_region_state, 3);
        select(screen, R.id.Spinner_cell_network, 1);
        select(screen, R.id.Spinner_2_4ghz_wifi, 1);
        select(screen, R.id.Spinner_sar_sensor_ch0, 1);
        send.performClick();
        Menu.idleFor(0);
        // The expected state is the value the screen packs from these four selections. Setting the
        // earpiece spinner next changes it from 1379 to 371, which shows that this spinner takes
        // part in the packing too.
        assertEquals("sendSarStateCommand state=1379", Menu.last());
        select(screen, R.id.Spinner_earpiece, 1);
        send.performClick();
        Menu.idleFor(0);
        assertEquals("sendSarStateCommand state=371", Menu.last());
    }

    @Test
    public void sarValuesAreReadAsHexAndABlankFieldSendsNothing() throws Exception {
        BtSarTest screen = enter(Menu.launch(BtSarTest.class,
                choose(R.id.RadioButton_bt_tx_default, R.id.btn_br_edr_sar_signaling_test)));
        ((EditText) screen.findViewById(R.id.EditText_br_tx_power)).setText(" 1A ");
        ((EditText) screen.findViewById(R.id.EditText_edr_tx_power)).setText("ff");
        ((EditText) screen.findViewById(R.id.EditText_ble_tx_power)).setText("0");
        screen.findViewById(R.id.Button_send_bt_sar_value).performClick();
        Menu.idleFor(0);
        // Fields are trimmed and parsed as hex: " 1A " gives 26, "ff" gives 255 and "0" gives 0.
        assertEquals("sendSarValueCommand br=26 edr=255 ble=0", Menu.last());

        // This count lets the last check prove that neither invalid send below added a command.
        int sent = Menu.commands().size();
        ((EditText) screen.findViewById(R.id.EditText_edr_tx_power)).setText(" ");
        screen.findViewById(R.id.Button_send_bt_sar_value).performClick();
        Menu.idleFor(0);
        assertTrue(Menu.toasted(screen, R.string.invalid_params));
        ((EditText) screen.findViewById(R.id.EditText_edr_tx_power)).setText("fg");
        // Clearing the toasts makes the next check see a fresh invalid-params toast for "fg", not
        // the one left by the blank field.
        ShadowToast.reset();
        screen.findViewById(R.id.Button_send_bt_sar_value).performClick();
        Menu.idleFor(0);
        assertTrue(Menu.toasted(screen, R.string.invalid_params));
        assertEquals(sent, Menu.commands().size());
    }

    @Test
    public void nonSignalingBurstsQueueTheirSequencesWithTheSisoStepUntilLeaving()
            throws Exception {
        ActivityController<BtSarTest> controller = Menu.launch(BtSarTest.class,
                choose(R.id.RadioButton_bt_tx_siso, R.id.btn_bt_sar_non_signaling_test));
        BtSarTest screen = enter(controller);
        // The non-signaling mode shows only the scene layout, while the state and value layouts
        // stay GONE.
        assertEquals(View.VISIBLE,
                screen.findViewById(R.id.LinearLayout_sar_scene_test_no_sig).getVisibility());
        assertEquals(View.GONE,
                screen.findViewById(R.id.LinearLayout_bt_sar_state_test).getVisibility());
        assertEquals(View.GONE,
                screen.findViewById(R.id.LinearLayout_bt_sar_value_test).getVisibility());
        // Chain 1 with antenna 0 sends chain=1, and antenna 1 then gives chain=2, so the value
        // sent depends on both spinners.
        select(screen, R.id.Spinner_chain, 1);
        screen.findViewById(R.id.set_bt_tx_mode).performClick();
        assertEquals("sendAsdCommand chain=1", Menu.last());
        select(screen, R.id.Spinner_ant, 1);
        screen.findViewById(R.id.set_bt_tx_mode).performClick();
        assertEquals("sendAsdCommand chain=2", Menu.last());

        // chain=2, the SISO step set just above, is the command expected with the begin and
        // continue sequences.
        Menu.assertBeginAndContinue(screen, "sendAsdCommand chain=2");
        screen.findViewById(R.id.button_test_end).performClick();
        // Ending the test sends an HCI reset.
        assertEquals("sendHciResetCmd", Menu.last());

        // Bad channel texts fall back to 39 on begin. Idling 2500 ms lets the queued sequence
        // reach its RX burst.
        Menu.assertBadChannelsFallBack(screen, R.id.editText_channel, "39", () -> {
            screen.findViewById(R.id.button_test_begin).performClick();
            Menu.idleFor(2500);
        });
        assertEquals("sendRxOnlyBurstCmd hopping=0 channel=39 power=9 pattern=4 type=4",
                Menu.last());
        // Continue uses the same fallback and needs only 1500 ms to reach its TX burst.
        Menu.assertBadChannelsFallBack(screen, R.id.editText_channel, "39", () -> {
            screen.findViewById(R.id.button_test_continue).performClick();
            Menu.idleFor(1500);
        });
        assertEquals("sendTxOnlyBurstCmd hopping=0 channel=39 power=9 pattern=4 type=4",
                Menu.last());
        // The chosen chain and antenna are static and outlive the screen: put back the first.
        select(screen, R.id.Spinner_ant, 0);
        select(screen, R.id.Spinner_chain, 0);

        // Begin is clicked and the screen destroyed before its 2500 ms sequence can finish, so the
        // closing check covers a run cut short by leaving.
        screen.findViewById(R.id.button_test_begin).performClick();
        controller.destroy();
        Menu.expect(2500);
    }

    /** Opens the SAR mode choice from Main, picks the TX mode and the test; returns its intent. */
    private static Intent choose(int radioId, int buttonId) {
        // A fresh mode-choice activity on each call means the radio click starts from that
        // activity's opening state.
        BtSarTestModeChoose choose =
                Menu.start(BtSarTestModeChoose.class, R.string.bt_sar_test).get();
        choose.findViewById(radioId).performClick();
        choose.findViewById(buttonId).performClick();
        // Returns the intent without launching it; callers pass it to Menu.launch.
        return shadowOf(choose).getNextStartedActivity();
    }

    /** Waits until the screen has entered SAR test mode on its worker thread. */
    private static BtSarTest enter(ActivityController<BtSarTest> controller)
            throws InterruptedException {
        BtSarTest screen = controller.get();
        Menu.await(() -> Menu.toasted(screen, R.string.test_mode_enter_succ));
        return screen;
    }

    /**
     * setSelection delivers the selection listener through the main looper, so idling lets the
     * screen see the choice before the next step sends or reads it.
     */
    private static void select(BtSarTest screen, int spinnerId, int position) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        Menu.idleFor(0);
    }
}
