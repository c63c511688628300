/*
 * Handles a broadcast carrying a "referrer" extra. It passes the referrer to the analytics
 * tracker. Then, when the referrer is non-empty and the network is up, it reports it by GET to a
 * fixed tracking URL, together with a device id and the package name, on a background thread. The
 * response body is never read; opening and closing the stream is all that matters.
 */
package com.dorrara.iquizmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class TrackingReceiver extends BroadcastReceiver {

	private static final String TAG = "TrackingReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.logd(TAG, "on receiver");
		Bundle queryBundle = intent.getExtras();
		String referrerString = queryBundle.getString("referrer");
		GoogleAnalytic ga = new GoogleAnalytic(context);
		// The referrer reaches analytics even when it is empty and the network is down.
		ga.referrer(referrerString);
		// An empty or null referrer, or no network, ends here and nothing is sent.
		if (TextUtils.isEmpty(referrerString) || !Util.isNetworkAvailable(context)) {
			return;
		}
		Bundle args = new Bundle();
		args.putString("imei", getIMEI(context));
		args.putString("package_id", context.getPackageName());
		args.putString("referrer", referrerString);
		String url = "http://apptrack.example/referrer.php?" + Util.encodeUrl(args);
		Util.logd(TAG, url);
		update(url);
	}

	private void update(final String url) {
		// A separate thread, because onReceive runs on the main thread, where network calls are
		// not allowed.
		new Thread() {
			public void run() {
				try {
					// Opening the stream sends the request and closing it discards the response;
					// failures are only logged.
					new URL(url).openStream().close();
				} catch (MalformedURLException e) {
					Util.logw(TAG, e.getMessage());
				} catch (IOException e) {
					Util.logw(TAG, e.getMessage());
				}
			};
		}.start();
	}

	// device id, or the wifi MAC address when no device id is available
	private static String getIMEI(Context act) {
		String uniqueId = null;
		TelephonyManager telephonyManager = (TelephonyManager) act.getSystemService(act.TELEPHONY_SERVICE);
		if (telephonyManager.getDeviceId() != null) {
			uniqueId = telephonyManager.getDeviceId().toString();
		}
		if (uniqueId == null) {
			WifiManager wifiMan = (WifiManager) act.getSystemService(act.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			uniqueId = wifiInf.getMacAddress();
		}
		return uniqueId;
	}
}
