/*
 * Checks the BLE test screen: a test button disables the receiver button, shows please_wait and
 * sends its command only after 500 ms on the main looper, then shows that test's success text.
 * Leaving within the delay drops the pending send. Menu.assertKeepsBluetoothOff covers the
 * Bluetooth-off guard, and the last test checks that the buttons stay disabled until STATE_OFF
 * arrives.
 */
package com.oplus.bttestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BleTestModeTest {

    @Test
    public void eachButtonSendsItsCommandAfterHalfASecondAndShowsTheSuccess() {
        BleTestMode ble = Menu.start(BleTestMode.class, R.string.ble_test_mode).get();
        Button transmitter = ble.findViewById(R.id.button_Transmitter_2440);
        Button receiver = ble.findViewById(R.id.button_Receiver_2480);
        Button testEnd = ble.findViewById(R.id.button_Test_End);
        TextView result = ble.findViewById(R.id.text_Test_Result);
        TextView received = ble.findViewById(R.id.text_Received_Result);

        transmitter.performClick();
        assertFalse(receiver.isEnabled());
        assertEquals(ble.getString(R.string.please_wait), result.getText().toString());
        // 499 ms sends nothing and one more millisecond sends the command, so the delay is exactly
        // 500 ms.
        Menu.idleFor(499);
        assertEquals(Collections.emptyList(), Menu.commands());
        Menu.idleFor(1);
        assertEquals(Arrays.asList("sendTestCommand command=12440 enable2M=false"),
                Menu.commands());
        assertEquals(ble.getString(R.string.transmitter_2440_succ), result.getText().toString());
        assertTrue(receiver.isEnabled());

        receiver.performClick();
        ((CheckBox) ble.findViewById(R.id.checkboxs_enable_2m_Transmitter)).setChecked(true);
        Menu.idleFor(500);
        assertEquals(ble.getString(R.string.receiver_2480_succ), result.getText().toString());

        testEnd.performClick();
        Menu.idleFor(500);
        assertEquals(Arrays.asList("sendTestCommand command=12440 enable2M=false",
                "sendTestCommand command=22480 enable2M=true",
                "sendTestCommand command=3000 enable2M=true"), Menu.commands());
        assertEquals(ble.getString(R.string.test_end), result.getText().toString());
        // Test End resets the received count shown to "0".
        assertEquals("0", received.getText().toString());
        // After Test End the buttons are enabled again, so another test can start.
        assertTrue(testEnd.isEnabled());
    }

    @Test
    public void leavingWithinTheDelaySendsNothing() {
        ActivityController<BleTestMode> controller =
                Menu.start(BleTestMode.class, R.string.ble_test_mode);
        controller.get().findViewById(R.id.button_Transmitter_2402).performClick();
        // Destroyed inside the 500 ms window, so the queued send must be removed from the looper.
        controller.destroy();
        Menu.idleFor(500);
        assertEquals(Collections.emptyList(), Menu.commands());
    }

    @Test
    public void bluetoothIsKeptOffWhileTheScreenIsOpen() {
        BleTestMode ble = Menu.assertKeepsBluetoothOff(BleTestMode.class, R.string.ble_test_mode);
        // While the screen waits for Bluetooth to go off, its test buttons are disabled.
        assertFalse(ble.findViewById(R.id.button_Transmitter_2402).isEnabled());
        // Plays the system reporting BLE off, which the shadow adapter does not broadcast by
        // itself.
        Menu.bluetoothState(BluetoothAdapter.ACTION_BLE_STATE_CHANGED, BluetoothAdapter.STATE_OFF);
        assertTrue(ble.findViewById(R.id.button_Transmitter_2402).isEnabled());
    }
}
