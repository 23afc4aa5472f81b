package com.oplus.bttestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Opens the app from its main menu, as a user does, and reads what reached the controller. */
final class Menu {
    private Menu() {
    }

    static ActivityController<Main> open() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Clicks the menu entry with this title in Main's list. */
    static void click(Main main, CharSequence title) {
        ListView list = main.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && title.equals(((Preference) item).getTitle())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu entry " + title);
    }

    /** Clicks the entry with this title in a new Main and returns the intent it starts. */
    static Intent entry(Class<? extends Activity> screen, int titleId) {
        Main main = open().get();
        click(main, main.getString(titleId));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the screen that the entry with this title opens. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, int titleId) {
        return launch(screen, entry(screen, titleId));
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Plays the system: broadcasts a Bluetooth state change with this action and state. */
    static void bluetoothState(String action, int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks a screen that keeps Bluetooth off: opened with Bluetooth on, it disables it and waits
     * under a progress dialog until STATE_OFF; STATE_ON while open turns it off again and says so
     * in text_Test_Result. Returns the screen.
     */
    static <T extends Activity> T assertKeepsBluetoothOff(Class<T> screen, int titleId) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Intent entry = entry(screen, titleId);
        adapter.enable();
        T activity = launch(screen, entry).get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(adapter.isEnabled());
        assertTrue(progress.isShowing());

        bluetoothState(BluetoothAdapter.ACTION_BLE_STATE_CHANGED, BluetoothAdapter.STATE_OFF);
        assertFalse(progress.isShowing());
        adapter.enable();
        bluetoothState(BluetoothAdapter.ACTION_BLE_STATE_CHANGED, BluetoothAdapter.STATE_ON);
        assertFalse(adapter.isEnabled());
        assertEquals(activity.getString(R.string.bt_should_be_close),
                ((TextView) activity.findViewById(R.id.text_Test_Result)).getText().toString());
        return activity;
    }

    /**
     * Types each bad channel (above 79, below 0, empty) into the field and sends it: each shows
     * bt_text_input_invalid and puts the fallback channel back in the field.
     */
    static void assertBadChannelsFallBack(Activity screen, int channelId, String fallback,
            Runnable send) {
        EditText channel = screen.findViewById(channelId);
        for (String bad : new String[] {"80", "-1", ""}) {
            channel.setText(bad);
            send.run();
            assertEquals(screen.getString(R.string.bt_text_input_invalid),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(fallback, channel.getText().toString());
        }
    }

    /**
     * Clicks Begin, then Continue, on a screen with the dual-TX sequences, and checks each step at
     * its time: reset, the TX-mode step, RX config and RX burst at 0, 1500, 2000 and 2500 ms;
     * statistics, reset, the TX-mode step and TX burst at 0, 500, 1000 and 1500 ms.
     */
    static void assertBeginAndContinue(Activity screen, String txModeStep) {
        String burst = " hopping=0 channel=39 power=9 pattern=4 type=4";
        screen.findViewById(R.id.button_test_begin).performClick();
        expect(0, "sendHciResetCmd");
        expect(1500, txModeStep);
        expect(500, "sendRxBurstConfigCmd packetNum=0");
        expect(500, "sendRxOnlyBurstCmd" + burst);
        screen.findViewById(R.id.button_test_continue).performClick();
        expect(0, "sendRxBurstStatsCmd");
        expect(500, "sendHciResetCmd");
        expect(500, txModeStep);
        expect(500, "sendTxOnlyBurstCmd" + burst);
    }

    /** Whether the latest toast shows this text. */
    static boolean toasted(Activity screen, int textId) {
        return screen.getString(textId).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Runs the main looper until done holds, while a worker thread finishes its part. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the main looper run for this many milliseconds of delayed messages. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The commands the controller stand-in has reported so far, oldest first. */
    static List<String> commands() {
        List<String> commands = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("bttestmode")) {
            commands.add(item.msg);
        }
        return commands;
    }

    /** Lets millis pass on the main looper and checks that exactly these commands went out. */
    static void expect(long millis, String... commands) {
        int before = commands().size();
        idleFor(millis);
        List<String> sent = commands();
        assertEquals(Arrays.asList(commands), sent.subList(before, sent.size()));
    }

    /** The last command the controller stand-in has reported. */
    static String last() {
        List<String> commands = commands();
        return commands.get(commands.size() - 1);
    }
}
