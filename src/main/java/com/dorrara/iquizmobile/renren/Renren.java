/*
 * Renren connector: its session lives in the private "renren" preferences, as Tencent's does.
 */
package com.dorrara.iquizmobile.renren;

import android.app.Activity;
import android.content.SharedPreferences;

import com.facebook.android.IConnect;

public class Renren implements IConnect {

	/**
	 * Name of the private preferences file holding this connector's session.
	 */
	public static final String PREFS_NAME = "renren";
	/**
	 * Key of the session's absolute expiry time in milliseconds since the epoch, compared with the
	 * current clock below.
	 */
	public static final String EXPIRES_IN = "expires_in";

	private SharedPreferences mSharedPreferences;

	public Renren(Activity activity) {
		mSharedPreferences = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	}

	@Override
	public boolean isSessionValide() {
		// A missing key reads as 0, so an account never connected is invalid; an expiry of now
		// plus 60000 is valid for one minute.
		return mSharedPreferences.getLong(EXPIRES_IN, 0) > System.currentTimeMillis();
	}

	@Override
	public void disconnect() {
		// Clearing every key removes the expiry too, so isSessionValide is false afterwards;
		// commit writes synchronously.
		mSharedPreferences.edit().clear().commit();
	}
}
