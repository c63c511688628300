/*
 * Stand-in for the old Google Analytics tracker, which no registry serves: it keeps the session,
 * the tracked pages and events and the referrer, and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public String accountId;
    public String referrer;
    public final List<String> tracked = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
    }

    public void trackPageView(String page) {
        tracked.add(page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        tracked.add(category + "/" + action + "/" + label);
    }

    public void stopSession() {
        accountId = null;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }
}
