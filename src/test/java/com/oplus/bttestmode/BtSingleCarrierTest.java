/*
 * Checks the single carrier screen: Begin sends a carrier command from the channel field and both
 * spinners at once, Test End sends quitTestMode, and a bad channel falls back to 1;
 * Menu.assertKeepsBluetoothOff covers the Bluetooth-off guard.
 */
package com.oplus.bttestmode;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BtSingleCarrierTest {

    @Test
    public void beginSendsTheCarrierAndTestEndQuits() {
        BtSingleCarrier screen =
                Menu.start(BtSingleCarrier.class, R.string.bt_single_carrier_title).get();
        ((EditText) screen.findViewById(R.id.editText_channle)).setText("78");
        ((Spinner) screen.findViewById(R.id.spinner_id_power)).setSelection(3);
        ((Spinner) screen.findViewById(R.id.spinner_id_test_type)).setSelection(3);
        // Spinner selections are delivered by posted callbacks, so the looper must run before
        // Begin for the screen to see them.
        Menu.idleFor(0);

        screen.findViewById(R.id.button_test_begin).performClick();
        screen.findViewById(R.id.button_Test_End).performClick();
        // Spinner positions are not always the values sent: power position 3 sends power=3, but
        // test type position 3 sends type=7.
        assertEquals(Arrays.asList("sendCwtxCommand channel=78 power=3 type=7", "quitTestMode"),
                Menu.commands());
    }

    @Test
    public void aChannelOutsideZeroToSeventyNineFallsBackToOne() {
        BtSingleCarrier screen =
                Menu.start(BtSingleCarrier.class, R.string.bt_single_carrier_title).get();
        Menu.assertBadChannelsFallBack(screen, R.id.editText_channle, "1",
                () -> screen.findViewById(R.id.button_test_begin).performClick());
        // Untouched spinners send power=9 and type=4; each of the three bad channels sends channel
        // 1 after the field is reset.
        assertEquals(Collections.nCopies(3, "sendCwtxCommand channel=1 power=9 type=4"),
                Menu.commands());
    }

    @Test
    public void bluetoothIsKeptOffWhileTheScreenIsOpen() {
        Menu.assertKeepsBluetoothOff(BtSingleCarrier.class, R.string.bt_single_carrier_title);
    }
}
