/*
 * Shows the preference screen from the setting XML resource and stores its values in the shared
 * preferences file named "setting".
 */
package com.dalviria.apex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("setting");
        addPreferencesFromResource(R.xml.setting);
    }
}
