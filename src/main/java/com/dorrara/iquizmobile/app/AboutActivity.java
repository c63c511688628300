/*
 * Shows the app's full name and version above the list of more apps.
 */
package com.dorrara.iquizmobile.app;

import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.fragment.MoreAppListFragment;

/**
 * The version lookup below can fail only with NameNotFoundException; the name then stays as the
 * bare full name, so the version line is never empty.
 */
public class AboutActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        String name = getString(R.string.app_full_name);
        try {
            // Appends a space and the installed versionName, for example the full name followed by
            // " 1.0" when versionName is 1.0.
            name += " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.versionView)).setText(name);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the earlier MoreAppListFragment into
        // appList, so adding only when that slot is empty keeps a single list.
        if (fm.findFragmentById(R.id.appList) == null) {
            fm.beginTransaction().add(R.id.appList, new MoreAppListFragment()).commit();
        }
    }
}
