/*
 * Resolves the package's launch intent to an Activity class, drives that activity through setup
 * under Robolectric, drains the main looper, then prints the title and class name and, for a
 * preference screen, each top-level entry. Nothing is asserted, so the method fails only if the
 * launch intent or the class cannot be resolved.
 */
package com.oplus.bttestmode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: under Robolectric, its host here, it launches the activity that the manifest
 * marks MAIN/LAUNCHER, as Android does, and prints what its screen shows. Run by `mvn -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage returns null when no activity qualifies, and the next
        // statement would then throw a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs messages that setup posted to the main looper, so the printed title and preferences
        // include any changes they make.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
        // Only preference screens get their entries listed; any other activity prints just the
        // header line.
        if (activity instanceof PreferenceActivity) {
            PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference preference = screen.getPreference(i);
                // A null summary prints the title alone, otherwise "title: summary".
                System.out.println("- " + preference.getTitle()
                        + (preference.getSummary() == null ? "" : ": " + preference.getSummary()));
            }
        }
    }
}
