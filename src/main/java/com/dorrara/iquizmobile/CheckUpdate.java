/*
 * Checks a server for a newer build as soon as it is constructed, and offers the download. The
 * constructor reads the installed versionCode and an optional channel from application meta-data,
 * then starts CheckTask. CheckTask GETs the update URL with the package name and channel. Its
 * onPostExecute parses the JSON reply and shows a dialog only when "c" exceeds the installed code;
 * the dialog's OK button opens the "u" URL with ACTION_VIEW. If the package lookup fails, no check
 * is started.
 */
package com.dorrara.iquizmobile;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dorrara.iquizmobile.Util.Method;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdate {

	/**
	 * Stays null when the meta-data lacks the channel key, and is then sent in the request as
	 * null.
	 */
	private String channel;
	private Activity mActivity;
	private String mUrl;
	private int mVersionCode;

	public CheckUpdate(Activity activity) {
		mActivity = activity;
		mUrl = mActivity.getString(R.string.base_update_url);
		try {
			PackageInfo pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			mVersionCode = pi.versionCode;
			ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData != null && ai.metaData.containsKey("UMENG_CHANNEL")) {
				channel = ai.metaData.getString("UMENG_CHANNEL");
			}
			// Started only after mVersionCode is set, because onPostExecute compares against it.
			new CheckTask().execute();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private class CheckTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				Bundle p = new Bundle();
				p.putString("id", mActivity.getPackageName());
				p.putString("channel", channel);
				return Util.openUrl(mActivity, mUrl, Method.get, p);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {
			// The dialog needs a live activity, so a reply that arrives while the activity is
			// finishing is dropped, as is a failed request.
			if (result != null && !mActivity.isFinishing()) {
				try {
					// c: version code, n: version name, d: description, u: download url
					JSONObject json = new JSONObject(result);
					int versionCode = json.getInt("c");
					// Example: with 12 installed, a server "c" of 13 shows the dialog, while 12 or
					// lower does nothing. A reply missing "n", "d" or "u" throws JSONException,
					// and no dialog appears.
					if(versionCode > mVersionCode) {
						String versionName = json.getString("n");
						String description = json.getString("d");
						String apkUrl = json.getString("u");
						updateAlert(versionName, description, apkUrl);
					}
				} catch (JSONException e) {
					
				}
			} else {
				Log.v("CheckUpdate", "xxxx");
			}
		}
	}

	private void updateAlert(String versionName, String description, final String apkUrl) {
		Builder builder = new Builder(mActivity);
		// The dialog shows a fixed string resource; versionName and description are not displayed.
		builder.setMessage(R.string.new_version_message);
		builder.setPositiveButton(R.string.ok, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(apkUrl);  
				Intent it = new Intent(Intent.ACTION_VIEW, uri);  
				mActivity.startActivity(it);
			}
		});
		// Cancel only dismisses the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
