/*
 * Enables a password group only after the matching password is entered. pass_group is enabled only
 * while the value under enter_pass equals the stored entryPass, and enter_pass is disabled while
 * entryPass is empty. onCreate applies both rules to the saved values, a change listener applies
 * them again when either key changes, and onDestroy unregisters that listener.
 */
package com.calvibex.lolapptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class Settings extends PreferenceFragment {
    Context context;
    private SharedPreferences preferences;
    // SharedPreferences holds its listeners weakly: the fragment keeps this one alive until onDestroy.
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_fragment);
        context = this.getActivity().getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both keys default to empty, so with nothing saved they match: pass_group stays enabled
        // while enter_pass is disabled.
        if (!preferences.getString("enter_pass", "").equals(preferences.getString("entryPass", ""))) {
            findPreference("pass_group").setEnabled(false);
        }
        if (preferences.getString("entryPass", "").equals("")) {
            findPreference("enter_pass").setEnabled(false);
        }
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Changes to any other key pass both checks and alter nothing.
                if (key.equals("enter_pass")) {
                    if (!preferences.getString("enter_pass", "").equals(preferences.getString("entryPass", ""))) {
                        findPreference("pass_group").setEnabled(false);
                    } else {
                        findPreference("pass_group").setEnabled(true);
                    }
                }
                // Emptying entryPass disables enter_pass but leaves pass_group as it was until
                // enter_pass itself changes.
                if (key.equals("entryPass") && preferences.getString("entryPass", "").equals("")) {
                    findPreference("enter_pass").setEnabled(false);

                } else if (key.equals("entryPass") && !preferences.getString("entryPass", "").equals("")) {
                    findPreference("enter_pass").setEnabled(true);
                }


            }
        });

    }

    @Override
    public void onDestroy() {
        // Unregistering stops callbacks from calling findPreference on a destroyed fragment.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }
}
