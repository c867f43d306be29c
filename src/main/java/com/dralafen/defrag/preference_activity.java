package com.dralafen.defrag;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: the reminder on or off, kept in the default shared preferences.
 */
public class preference_activity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
