/*
 * Application startup that sets a zh/cn default locale, then runs the base application's onCreate.
 */
package com.dorrara.iquizmobilecn;

import com.dorrara.iquizmobile.IquizBaseApplication;

public class IquizApplication extends IquizBaseApplication {
    
    @Override
    public void onCreate() {
        // Setup default locale
        setDefaultLocale("zh", "cn");
        // Runs after setDefaultLocale, so the locale is already set during base startup.
        super.onCreate();
    }
}
