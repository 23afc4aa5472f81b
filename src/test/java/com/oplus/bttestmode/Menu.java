package com.oplus.bttestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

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

    /** Clicks the entry with this title and starts the screen it opens, which must be screen. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, int titleId) {
        Main main = open().get();
        click(main, main.getString(titleId));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The commands the controller stand-in has reported so far, oldest first. */
    static List<String> commands() {
        List<String> commands = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("bttestmode")) {
            if (item.type == Log.INFO && !item.msg.equals("init") && !item.msg.equals("destroy")) {
                commands.add(item.msg);
            }
        }
        return commands;
    }
}
