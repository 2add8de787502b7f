/*
 * Shows the Settings fragment as the screen's whole content; it is added only on a fresh start,
 * because after recreation the saved state restores the fragment.
 */
package com.calvibex.lolapptv;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the Settings fragment for the action com.calvibex.lolapptv.SETTINGS.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new Settings()).commit();
        }
    }
}
