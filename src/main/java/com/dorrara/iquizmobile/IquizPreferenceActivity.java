/*
 * Settings screen opened from the main menu; its accounts entry opens AccountsActivity.
 */
package com.dorrara.iquizmobile;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class IquizPreferenceActivity extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
