/*
 * Opens the preference screen from the TV list, once by its settings button and once by the menu
 * key. It checks the password rules on that screen, and that the list applies changed preferences
 * when it resumes. Preferences are changed through the screen's EditTextPreference fields or
 * directly in the shared preferences.
 */
package com.calvibex.lolapptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTestSupport {

    /**
     * Asserts that the intent resolves to SettingsActivity before building it, then returns the
     * fragment that activity placed at android.R.id.content.
     */
    private Settings openSettings(Intent intent) {
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(SettingsActivity.class.getName(), name);
        Activity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (Settings) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsOpenFromTheListUnlockWithThePasswordAndApplyOnReturn() {
        ActivityController<TvList> controller = openList();
        TvList list = controller.get();
        list.findViewById(R.id.settingsButton).performClick();
        Settings settings = openSettings(shadowOf(list).getNextStartedActivity());
        // Before any password is set, the entry field is disabled and pg18 can be changed.
        assertFalse(settings.findPreference("enter_pass").isEnabled());
        assertTrue(settings.findPreference("pg18").isEnabled());
        // SharedPreferences keeps listeners weakly: the screen must still follow edits after a collection.
        System.gc();
        ((EditTextPreference) settings.findPreference("entryPass")).setText("1234");
        assertTrue(settings.findPreference("enter_pass").isEnabled());

        list.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settings = openSettings(shadowOf(list).getNextStartedActivity());
        // Once a password exists, pg18 stays disabled until enter_pass matches it; for example,
        // 123 against 1234 keeps it off.
        assertFalse(settings.findPreference("pg18").isEnabled());
        ((EditTextPreference) settings.findPreference("enter_pass")).setText("123");
        assertFalse(settings.findPreference("pg18").isEnabled());
        ((EditTextPreference) settings.findPreference("enter_pass")).setText("1234");
        assertTrue(settings.findPreference("pg18").isEnabled());

        preferences.edit().putString("size_item_chanal", app.getString(R.string.item_size_3)).putBoolean("pg18", false).commit();
        // Pausing and resuming makes the list read the preferences again. item_size_3 gives a
        // column width of 330 dp (660 px at density 2.0), and the typed enter_pass is not stored.
        controller.pause().resume();
        assertEquals(View.GONE, list.findViewById(R.id.ctg11).getVisibility());
        GridView grid = (GridView) list.findViewById(R.id.chanalList);
        assertEquals((int) (330 * app.getResources().getDisplayMetrics().density), grid.getRequestedColumnWidth());
        assertFalse(preferences.contains("enter_pass"));
    }
}
