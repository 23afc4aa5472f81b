/*
 * Opens the firmware crash screen from the menu, which turns Bluetooth on with an open_bluetooth
 * toast, then checks that the crash button logs one entry under the BluetoothAdapterExtImpl tag
 * while Bluetooth is on and none once it is off.
 */
package com.oplus.bttestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BtCrashActivityTest {

    @Test
    public void opensBluetoothAndCrashesTheFirmwareOnlyWhileItIsOn() {
        BtCrashActivity screen =
                Menu.start(BtCrashActivity.class, R.string.bt_firmware_crash_title).get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(Menu.toasted(screen, R.string.open_bluetooth));
        assertTrue(adapter.isEnabled());

        View crash = screen.findViewById(R.id.crashButton);
        crash.performClick();
        // One log entry under this tag marks one crash request reaching the adapter.
        assertEquals(1, ShadowLog.getLogsForTag("BluetoothAdapterExtImpl").size());
        adapter.disable();
        crash.performClick();
        // Still one: clicking with Bluetooth disabled adds no request.
        assertEquals(1, ShadowLog.getLogsForTag("BluetoothAdapterExtImpl").size());
    }
}
