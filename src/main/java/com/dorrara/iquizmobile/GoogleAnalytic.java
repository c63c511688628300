/*
 * Wraps the analytics tracker singleton. The constructor starts a session with the configured id,
 * pageView and event prefix every path with "/", the ga_tag resource and "/android/", and stop
 * ends the session.
 */
package com.dorrara.iquizmobile;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GoogleAnalytic {
	private Context activity;
	private GoogleAnalyticsTracker tracker;
	public GoogleAnalytic(Context act) {
		activity = act;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(activity.getString(R.string.ga_id), 30, activity);
	}

	public void pageView(String page) {
		// Example: with tag T, pageView("quiz") tracks "/T/android/quiz".
		tracker.trackPageView("/" + activity.getString(R.string.ga_tag) + "/android/" + page);
	}
	
	public void event(String category, String action, String label) {
		// The event value is always 0.
		tracker.trackEvent("/" + activity.getString(R.string.ga_tag) + "/android/" + category, action, label, 0);
	}
	
	public void stop() {
		tracker.stopSession();
	}

	public void referrer(String referrerString) {
		tracker.setReferrer(referrerString);
	}
}
