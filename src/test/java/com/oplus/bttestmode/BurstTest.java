/*
 * Drives the TX-only burst, RX-only burst and dual TX screens and compares their command
 * sequences. TX burst sends at once, and its chain buttons switch the antenna and color the active
 * one blue and the other gray. Alternate mode runs a worker thread whose class name ends in
 * $AlternateThread until Test End or leaving. RX burst and dual TX queue their steps on the main
 * looper with fixed delays, so Menu.expect advances looper time and checks which commands fall in
 * each window.
 */
package com.oplus.bttestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.os.SystemProperties;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The TX-only burst, RX-only burst and dual TX screens. */
@RunWith(RobolectricTestRunner.class)
public class BurstTest {

    @Test
    public void txBurstSendsTheChosenBurstAndChainButtonsSwitchTheAntenna() {
        BtTxOnlyBurst screen =
                Menu.start(BtTxOnlyBurst.class, R.string.bt_tx_only_burst_title).get();
        ((CheckBox) screen.findViewById(R.id.checkboxs_enable_hopping)).setChecked(true);
        ((EditText) screen.findViewById(R.id.editText_channel)).setText("5");
        ((Spinner) screen.findViewById(R.id.spinner_id_power)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.spinner_id_pattern)).setSelection(3);
        ((Spinner) screen.findViewById(R.id.spinner_id_test_type)).setSelection(10);
        // Runs the posted spinner selection callbacks before Begin reads them.
        Menu.idleFor(0);
        Button chain0 = screen.findViewById(R.id.button_switch_chain0);
        Button chain1 = screen.findViewById(R.id.button_switch_chain1);

        screen.findViewById(R.id.button_test_begin).performClick();
        chain1.performClick();
        assertEquals(Color.BLUE, chain1.getCurrentTextColor());
        chain0.performClick();
        assertEquals(Color.BLUE, chain0.getCurrentTextColor());
        assertEquals(Color.GRAY, chain1.getCurrentTextColor());
        // Positions are not always the values sent: power 2 and pattern 3 send 2 and 3, but test
        // type position 10 sends type=36; the checked hopping box sends hopping=1.
        assertEquals(Arrays.asList("sendTxOnlyBurstCmd hopping=1 channel=5 power=2 pattern=3 type=36",
                "sendAsdCommand chain=1", "sendAsdCommand chain=0"), Menu.commands());

        ((CheckBox) screen.findViewById(R.id.checkboxs_enable_hopping)).setChecked(false);
        // With hopping off, a bad channel falls back to 39 on this screen.
        Menu.assertBadChannelsFallBack(screen, R.id.editText_channel, "39",
                () -> screen.findViewById(R.id.button_test_begin).performClick());
        // The first three commands are from the earlier clicks, so the fallback sends sit at
        // indexes 3 to 5.
        assertEquals(Collections.nCopies(3,
                "sendTxOnlyBurstCmd hopping=0 channel=39 power=2 pattern=3 type=36"),
                Menu.commands().subList(3, 6));
    }

    @Test
    public void txBurstAlternatesChainsUntilTestEndThenQuits() throws Exception {
        BtTxOnlyBurst screen =
                Menu.start(BtTxOnlyBurst.class, R.string.bt_tx_only_burst_title).get();
        Button alternate = screen.findViewById(R.id.button_alternate_mode);
        alternate.performClick();
        assertEquals(Color.BLUE, alternate.getCurrentTextColor());
        // The first alternating switch comes from the worker thread, so the test waits for it.
        Menu.await(() -> !Menu.commands().isEmpty());

        screen.findViewById(R.id.button_test_end).performClick();
        // Only one switch had happened when Test End was clicked; a count still at two 50 ms later
        // shows the alternating stopped.
        assertEquals(Arrays.asList("sendAsdCommand chain=0", "quitTestMode"), Menu.commands());
        Thread.sleep(50);
        assertEquals(2, Menu.commands().size());
    }

    @Test
    public void leavingStopsTheAlternatingChains() throws Exception {
        ActivityController<?>[] screens = {
            Menu.start(BtTxOnlyBurst.class, R.string.bt_tx_only_burst_title),
            Menu.start(BtRxOnlyBurst.class, R.string.bt_rx_only_burst_title),
        };
        for (ActivityController<?> screen : screens) {
            // Measured per screen, since the second screen adds to the first one's log.
            int before = Menu.commands().size();
            screen.get().findViewById(R.id.button_alternate_mode).performClick();
            Menu.await(() -> Menu.commands().size() > before);
            screen.destroy();
            // Checked right after destroy with no wait, so the alternating thread must have ended
            // by the time destroy returns.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                assertFalse(thread.getClass().getName().endsWith("$AlternateThread"));
            }
        }
    }

    @Test
    public void txBurstKeepsBluetoothOff() {
        Menu.assertKeepsBluetoothOff(BtTxOnlyBurst.class, R.string.bt_tx_only_burst_title);
    }

    @Test
    public void rxBurstQueuesItsSequenceAndTestEndAsksForStatisticsThenQuits() throws Exception {
        BtRxOnlyBurst screen =
                Menu.start(BtRxOnlyBurst.class, R.string.bt_rx_only_burst_title).get();
        screen.findViewById(R.id.button_test_begin).performClick();
        // Begin sends the HCI reset at once; nothing in the next 1499 ms, the config at 1500 ms
        // and the burst 500 ms later at 2000 ms.
        Menu.expect(0, "sendHciResetCmd");
        Menu.expect(1499);
        Menu.expect(1, "sendRxBurstConfigCmd packetNum=0");
        Menu.expect(500, "sendRxOnlyBurstCmd hopping=0 channel=39 power=9 pattern=0 type=0");
        Menu.assertBadChannelsFallBack(screen, R.id.editText_channel, "39", () -> {
            screen.findViewById(R.id.button_test_begin).performClick();
            // Each bad-channel Begin is idled 2000 ms so its whole queued sequence has run before
            // the next one starts.
            Menu.idleFor(2000);
        });

        screen.findViewById(R.id.button_switch_chain1).performClick();
        // A chain button sends its switch at once, unlike the queued sequence.
        assertEquals("sendAsdCommand chain=1", Menu.last());
        screen.findViewById(R.id.button_alternate_mode).performClick();
        Menu.await(() -> Menu.last().equals("sendAsdCommand chain=0"));
        // Test End queues the statistics request at once and quitTestMode 500 ms later.
        screen.findViewById(R.id.button_test_end).performClick();
        Menu.expect(0, "sendRxBurstStatsCmd");
        Menu.expect(500, "quitTestMode");
    }

    @Test
    public void rxBurstKeepsBluetoothOff() {
        Menu.assertKeepsBluetoothOff(BtRxOnlyBurst.class, R.string.bt_rx_only_burst_title);
    }

    @Test
    public void dualTxQueuesBeginAndContinueAndRestoresTheAntennaOnLeaving() {
        ActivityController<BtDualTx> controller =
                Menu.start(BtDualTx.class, R.string.bt_dual_tx_title);
        BtDualTx screen = controller.get();
        // Opening the screen sets both properties; leaving resets them to false and -1.
        assertEquals("true", SystemProperties.get(Utils.FIRMWARE_PROP));
        assertEquals("10", SystemProperties.get(Utils.CHAIN_PROP));

        // Dual TX uses sendDualTxCmd as the TX-mode step of the shared Begin and Continue
        // sequences.
        Menu.assertBeginAndContinue(screen, "sendDualTxCmd");
        screen.findViewById(R.id.button_test_end).performClick();
        assertEquals("quitTestMode", Menu.last());

        screen.findViewById(R.id.button_test_begin).performClick();
        // Destroyed right after Begin, so the reset is already logged but the rest of the sequence
        // is still queued.
        controller.destroy();
        // 3000 ms, longer than the 2000 ms Begin sequence, passes with no commands, so leaving
        // dropped every queued step.
        Menu.expect(3000);
        assertEquals("false", SystemProperties.get(Utils.FIRMWARE_PROP));
        assertEquals("-1", SystemProperties.get(Utils.CHAIN_PROP));
    }
}
