/*
 * Exercises the Wi-Fi WSA aging screen: antenna switching that runs until stopped or until an
 * alarm fires, per-band WLAN transmit tests, and a Bluetooth single-carrier test. Wi-Fi calls are
 * seen as ShadowLog entries under the IOplusWifiService tag, which wifiCalls gathers in order.
 * Bluetooth commands come from Menu's command log. Switching and transmitting finish
 * asynchronously, so checks poll with Menu.await instead of asserting right after a click.
 */
package com.oplus.bttestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WifiWsaAgingTest {

    @Test
    public void antennaSwitchingRunsUntilStoppedOrUntilTheAlarmFires() throws Exception {
        WifiWsaAgingActivity screen =
                Menu.start(WifiWsaAgingActivity.class, R.string.wifi_wsa_aging).get();
        Button aging = screen.findViewById(R.id.wsa_aging_btn);
        TextView result = screen.findViewById(R.id.wsa_result_view);
        ShadowAlarmManager alarms =
                shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));

        ((EditText) screen.findViewById(R.id.wsa_interval_edit)).setText("0");
        aging.performClick();
        assertEquals("ANT switch start", aging.getText().toString());
        assertTrue(Menu.toasted(screen, R.string.bt_text_input_invalid));

        // The time read before the click is the lower bound for the alarm. assertAlarmAfter reads
        // the upper bound later.
        long clicked = SystemClock.elapsedRealtime();
        // A count of "2" must put the alarm 2 * 3600 * 1000 = 7,200,000 ms after the click, as
        // checked below.
        start(screen, "2", "20");
        Menu.await(() -> wifiCalls().size() >= 3);
        // Switching alternates actions starting with 0, so the first three calls are 0, 1, 0.
        assertEquals(Arrays.asList("setWifiSmartAntennaAction action=0",
                "setWifiSmartAntennaAction action=1", "setWifiSmartAntennaAction action=0"),
                wifiCalls().subList(0, 3));
        assertAlarmAfter(alarms.peekNextScheduledAlarm(), clicked, 2 * 3600 * 1000);
        Menu.await(() -> result.getText().toString().contains("start Wifi ANT switch"));
        aging.performClick();
        assertStopped(screen, 1);

        clicked = SystemClock.elapsedRealtime();
        // A non-numeric count "two" still starts switching, but the alarm is set with no delay.
        // Firing it must then end this second run.
        start(screen, "two", "20");
        Menu.await(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertAlarmAfter(alarm, clicked, 0);
        alarms.fireAlarm(alarm);
        assertStopped(screen, 2);
    }

    @Test
    public void wlanTransmitEntersTestModeSendsTheBandAndTransmitCommandsAndStops()
            throws Exception {
        WifiWsaAgingActivity screen =
                Menu.start(WifiWsaAgingActivity.class, R.string.wifi_wsa_aging).get();
        ((EditText) screen.findViewById(R.id.wsa_txpower_edit)).setText("15");
        transmit(screen, R.id.wsa_2g_tx_btn, "2g wlan tx", "-J -B phya",
                "-J -a 1 --nss 1 -I 0 -f 2442 -M 1 -r 15 -X 00:03:7f:44:55:72 "
                + "-Y 00:03:7f:44:55:71 -N 00:03:7f:44:55:73 -c 0 -p 15 --dpdflag -t 3",
                "-J -I 0 -t 0");
        transmit(screen, R.id.wsa_5g_tx_btn, "5g wlan tx", "-J -B dbs",
                "-J  -I 0 --gI 2 --nss 1 --rateBw 8 -k 1  -r 15 -f 5180 -c 0 -p 15 -a 1 "
                + "-X 00:03:7f:44:55:69 -Y 00:03:7f:44:55:68 -N 00:03:7f:44:55:70 -t 3",
                "-J -t 0");
    }

    @Test
    public void bluetoothSingleCarrierSendsTheCarrierAndQuits() {
        WifiWsaAgingActivity screen = Menu.assertKeepsBluetoothOff(WifiWsaAgingActivity.class,
                R.string.wifi_wsa_aging);
        EditText channel = screen.findViewById(R.id.editText_channle);
        // Invalid channel texts fall back to channel 1 when begin is clicked.
        Menu.assertBadChannelsFallBack(screen, R.id.editText_channle, "1",
                () -> screen.findViewById(R.id.button_test_begin).performClick());
        channel.setText("79");
        ((Spinner) screen.findViewById(R.id.spinner_id_power)).setSelection(5);
        ((Spinner) screen.findViewById(R.id.spinner_id_test_type)).setSelection(9);
        Menu.idleFor(0);
        screen.findViewById(R.id.button_test_begin).performClick();
        screen.findViewById(R.id.button_Test_End).performClick();
        // The three fallback begins appear as three identical channel-1 commands at power 9, type
        // 4. The chosen selections then send channel 79, power 5 and type 13 for test-type
        // position 9, and End quits test mode.
        List<String> carrier = new ArrayList<>(
                Collections.nCopies(3, "sendCwtxCommand channel=1 power=9 type=4"));
        carrier.addAll(Arrays.asList("sendCwtxCommand channel=79 power=5 type=13", "quitTestMode"));
        assertEquals(carrier, Menu.commands());
    }

    private static void start(WifiWsaAgingActivity screen, String hours, String interval) {
        ((EditText) screen.findViewById(R.id.wsa_count_edit)).setText(hours);
        ((EditText) screen.findViewById(R.id.wsa_interval_edit)).setText(interval);
        Button aging = screen.findViewById(R.id.wsa_aging_btn);
        aging.performClick();
        // The stop label shows that the input was accepted and switching began.
        assertEquals("ANT switch stop", aging.getText().toString());
    }

    /** Checks that the alarm was set, after the click, for delay milliseconds later. */
    private static void assertAlarmAfter(ShadowAlarmManager.ScheduledAlarm alarm, long clicked,
            long delay) {
        // The alarm is set somewhere between the click and now, so the lower bound uses the click
        // time and the upper bound the current time, each plus delay.
        assertTrue(alarm.triggerAtTime >= clicked + delay);
        assertTrue(alarm.triggerAtTime <= SystemClock.elapsedRealtime() + delay);
    }

    /** Waits for the stop that ends run number run, then checks that no switch follows it. */
    private static void assertStopped(WifiWsaAgingActivity screen, int run) throws Exception {
        Button aging = screen.findViewById(R.id.wsa_aging_btn);
        TextView result = screen.findViewById(R.id.wsa_result_view);
        // With limit -1, split keeps trailing empty pieces, so n occurrences of "aging stop" give
        // n + 1 pieces. Run 2 therefore waits for a second stop line.
        Menu.await(() -> result.getText().toString().split("aging stop", -1).length == run + 1
                && aging.getText().toString().equals("ANT switch start"));
        // The first pause lets a switch already under way land. The second shows that no further
        // calls arrive after the count is taken.
        Thread.sleep(40);
        int switches = wifiCalls().size();
        Thread.sleep(60);
        assertEquals(switches, wifiCalls().size());
    }

    /** Starts and stops one band's transmit test, checking what reached the Wi-Fi service. */
    private static void transmit(WifiWsaAgingActivity screen, int buttonId, String button,
            String band, String tx, String stop) throws Exception {
        Button start = screen.findViewById(buttonId);
        TextView result = screen.findViewById(R.id.wsa_result_view);
        int before = wifiCalls().size();
        start.performClick();
        // Waits for the transmit command, the last of the four calls that a start makes.
        Menu.await(() -> wifiCalls().contains("executeDriverCommand myftm " + tx));
        assertEquals(button + " stop", start.getText().toString());
        // Start order is connection mode 5, FTM daemon setup, the band command, then the transmit
        // command.
        assertEquals(Arrays.asList("changeConnectionMode mode=5", "setupFTMdaemon",
                "executeDriverCommand myftm " + band, "executeDriverCommand myftm " + tx),
                wifiCalls().subList(before, wifiCalls().size()));
        Menu.await(() -> result.getText().toString().equals("Test result:\n"
                + "enter wlan test mode: success\nTx start, excute cmd: " + band + "\n"
                + "excute cmd: " + tx + "\n"));

        start.performClick();
        // Stopping must send the band's stop command and reset the connection mode before the exit
        // line appears.
        Menu.await(() -> wifiCalls().contains("executeDriverCommand myftm " + stop)
                && wifiCalls().contains("resetConnectionMode")
                && result.getText().toString().endsWith("exit wlan test mode: success\n"));
        assertEquals(button + " start", start.getText().toString());
    }

    /** The calls that reached the Wi-Fi service stand-in, oldest first. */
    private static List<String> wifiCalls() {
        List<String> calls = new ArrayList<>();
        // Robolectric clears ShadowLog between tests but keeps it within one, so callers compare
        // sizes or take subLists from counts taken earlier.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IOplusWifiService")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
