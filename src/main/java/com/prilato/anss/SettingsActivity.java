/*
 * Shows the preference screen inflated from R.xml.preferences, and PreferenceActivity saves each
 * change to the app's default SharedPreferences.
 */
package com.prilato.anss;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's settings: the agreement flag that the About dialog stores.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
