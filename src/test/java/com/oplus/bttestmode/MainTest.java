/*
 * Checks Main, the preference menu. While it is open Bluetooth is kept off and
 * Utils.PROPERTITY_BLUETOOTH_SOC_ALWAYS_ON is false, and leaving sets it back to true. Every entry
 * starts its screen, the antenna list sends the chosen chain before a test screen is entered, and
 * the firmware version entry shows bluetooth.fwversion or enables Bluetooth on its first click
 * only. The antenna summary is reread from Utils.CHAIN_PROP on resume.
 */
package com.oplus.bttestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.Preference;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void menuKeepsBluetoothOffAndOpensEveryScreen() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turned on before opening, to show that Main turns it off.
        adapter.enable();

        ActivityController<Main> controller = Menu.open();
        Main main = controller.get();
        assertFalse(adapter.isEnabled());
        assertEquals("false", SystemProperties.get(Utils.PROPERTITY_BLUETOOTH_SOC_ALWAYS_ON));

        Object[][] screens = {
            {R.string.bt_test_mode, BtTestMode.class},
            {R.string.ble_test_mode, BleTestMode.class},
            {R.string.bt_single_carrier_title, BtSingleCarrier.class},
            {R.string.bt_dual_tx_title, BtDualTx.class},
            {R.string.bt_tx_only_burst_title, BtTxOnlyBurst.class},
            {R.string.bt_rx_only_burst_title, BtRxOnlyBurst.class},
            {R.string.bt_asd_switch_title, BtAntennaAgingTest.class},
            {R.string.bt_asd_switch_title_non_sig, BtAntennaAgingTestNonSig.class},
            {R.string.bt_sar_test, BtSarTestModeChoose.class},
            {R.string.bt_firmware_crash_title, BtCrashActivity.class},
            {R.string.wifi_wsa_aging, WifiWsaAgingActivity.class},
        };
        // getNextStartedActivity consumes each started intent, so each check sees only the one
        // this click started.
        for (Object[] screen : screens) {
            Menu.click(main, main.getString((Integer) screen[0]));
            assertEquals(((Class<?>) screen[1]).getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(main.getString(R.string.bt_test_mode_summary),
                main.findPreference("bt_test_mode").getSummary());
        assertEquals(main.getString(R.string.bt_version),
                main.findPreference("tool_bt_version").getTitle());
        assertEquals(main.getString(R.string.antenna_select_title),
                main.findPreference("antennaListPreference").getTitle());

        controller.destroy();
        assertEquals("true", SystemProperties.get(Utils.PROPERTITY_BLUETOOTH_SOC_ALWAYS_ON));
    }

    @Test
    public void chosenAntennaIsSentBeforeEachEntry() {
        ActivityController<Main> controller = Menu.open();
        Main main = controller.get();
        Preference antenna = main.findPreference("antennaListPreference");
        String testMode = main.getString(R.string.bt_test_mode);

        // Position 2 shows "Current Antenna: 1" and sends chain=1 on entering test mode.
        choose(main, antenna, 2);
        assertEquals("Current Antenna: 1", antenna.getSummary());
        Menu.click(main, testMode);
        assertEquals(Arrays.asList("sendAsdCommand chain=1"), Menu.commands());

        // Position 0 is Default: the summary says so and entering sends no chain command, so the
        // count stays at one.
        choose(main, antenna, 0);
        assertEquals("Current Antenna: Default", antenna.getSummary());
        Menu.click(main, testMode);
        assertEquals(1, Menu.commands().size());

        // Setting the property outside the app and resuming Main makes it reread the antenna from
        // the property.
        SystemProperties.set(Utils.CHAIN_PROP, "0");
        controller.pause().resume();
        assertEquals("Current Antenna: 0", antenna.getSummary());
        Menu.click(main, main.getString(R.string.ble_test_mode));
        List<String> commands = Menu.commands();
        assertEquals("sendAsdCommand chain=0", commands.get(commands.size() - 1));
    }

    @Test
    public void firmwareVersionEntryShowsTheVersionOrEnablesBluetoothOnce() {
        Main main = Menu.open().get();
        Preference version = main.findPreference("tool_bt_version");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Without bluetooth.fwversion the summary reports failure and Bluetooth is turned on.
        Menu.click(main, version.getTitle());
        assertEquals(main.getString(R.string.get_bt_version_failed), version.getSummary());
        assertTrue(adapter.isEnabled());
        adapter.disable();
        // A second click without the property leaves Bluetooth off.
        Menu.click(main, version.getTitle());
        assertFalse(adapter.isEnabled());

        // Once the property is set, its value becomes the summary.
        SystemProperties.set("bluetooth.fwversion", "BT FW 2.1.7");
        Menu.click(main, version.getTitle());
        assertEquals("BT FW 2.1.7", version.getSummary());
    }

    /** Opens the antenna list's dialog and picks the entry at position. */
    private static void choose(Main main, Preference antenna, int position) {
        Menu.click(main, antenna.getTitle());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking by position with a null view; the id passed equals the position.
        dialog.getListView().performItemClick(null, position, position);
        // Runs the dialog's posted click handling, which updates the antenna summary.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
