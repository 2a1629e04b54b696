/*
 * Shows the settings screen built from the settings XML resource by the framework's deprecated
 * PreferenceActivity, which stores changes in default shared preferences.
 */
package com.prinovan.manathiluruthivendum;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
