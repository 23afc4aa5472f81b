/*
 * Checks the classic test mode screen's entry and exit. Opening turns Wi-Fi off, enters test mode
 * off the main thread, shows the success text in blue and sets persist.sys.bt.model_test to true;
 * leaving sends quitTestMode and sets the property to false. Opened with Bluetooth on, the screen
 * disables it and enters test mode only after a STATE_OFF broadcast. In both cases shown,
 * Bluetooth ends as it was when the screen opened, even though the test enabled it before leaving.
 */
package com.oplus.bttestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BtTestModeTest {
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void bleOffWhileBluetoothIsOff() {
        // Makes the shadow adapter report BLE scanning as not always available, so BLE counts as
        // off whenever Bluetooth is off.
        shadowOf(mAdapter).setBleScanAlwaysAvailable(false);
    }

    @Test
    public void entersTestModeWithWifiAndBluetoothOffAndQuitsOnLeaving() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts enabled, so its being off after opening is the screen's doing.
        assertTrue(wifi.isWifiEnabled());

        ActivityController<BtTestMode> controller =
                Menu.start(BtTestMode.class, R.string.bt_test_mode);
        TextView result = controller.get().findViewById(R.id.result);
        assertFalse(wifi.isWifiEnabled());
        // The success text is set after the worker enters test mode, so it is polled rather than
        // read once.
        Menu.await(() -> result.getText().toString()
                .equals(controller.get().getString(R.string.test_mode_enter_succ)));
        assertEquals(Color.BLUE, result.getCurrentTextColor());
        assertEquals("true", SystemProperties.get("persist.sys.bt.model_test"));

        // Enabled before leaving, yet off afterwards, because Bluetooth was off when the screen
        // opened.
        mAdapter.enable();
        controller.destroy();
        assertEquals(Arrays.asList("enterTestMode", "quitTestMode"), Menu.commands());
        assertEquals("false", SystemProperties.get("persist.sys.bt.model_test"));
        assertFalse(mAdapter.isEnabled());
    }

    @Test
    public void bluetoothOnIsDisabledFirstAndLeftOnAfterwards() throws Exception {
        // The entry intent is taken first because opening Main turns Bluetooth off; enabling it
        // afterwards makes the screen open with Bluetooth on.
        Intent entry = Menu.entry(BtTestMode.class, R.string.bt_test_mode);
        mAdapter.enable();
        ActivityController<BtTestMode> controller = Menu.launch(BtTestMode.class, entry);
        assertFalse(mAdapter.isEnabled());
        // Nothing is sent while the screen waits for Bluetooth to go off.
        assertTrue(Menu.commands().isEmpty());

        // Plays the system reporting BLE off; only then does the screen enter test mode.
        Menu.bluetoothState(BluetoothAdapter.ACTION_BLE_STATE_CHANGED, BluetoothAdapter.STATE_OFF);
        Menu.await(() -> Menu.commands().contains("enterTestMode"));

        mAdapter.enable();
        controller.destroy();
        assertTrue(Menu.commands().contains("quitTestMode"));
        // Bluetooth was on when this screen opened, so it stays on after leaving.
        assertTrue(mAdapter.isEnabled());
    }
}
