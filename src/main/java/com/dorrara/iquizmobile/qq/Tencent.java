/*
 * Manages a QQ login session for the share screen, keeping the access token, its absolute expiry
 * in milliseconds and the user's open id in private preferences. auth launches the web login
 * activity for a result, and the host activity must pass its onActivityResult arguments to
 * authCallback. That stores the token and then calls fetchOpenId, which asks the QQ graph service
 * for the open id with that token, stores it and only then reports completion to the listener. A
 * session counts as valid only after both steps have succeeded.
 */
package com.dorrara.iquizmobile.qq;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import com.facebook.android.IConnect;
import com.dorrara.iquizmobile.AsyncRequest;
import com.dorrara.iquizmobile.AsyncRequest.RequestListener;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.Util;

public class Tencent implements IConnect{

	public static final String APP_ID = "YOUR_QQ_APP_ID";
	public static final int REQUEST_CODE_AUTH = 100;
	public static final String PREFS_NAME = "tencent";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String EXPIRES_IN = "expires_in";
	public static final String OPEN_ID = "open_id";
	
	private Activity mActivity;
	
	private SharedPreferences mSharedPreferences;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Set by auth and read later by authCallback and by the fetchOpenId callbacks; each use checks
	 * it for null.
	 */
	private AuthListener mAuthListener;
	
	public Tencent(Activity activity){
		mActivity = activity;
		mSharedPreferences = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		initSession();
	}
	
	private void initSession(){
	}
	
	public void auth(AuthListener listener){
		mAuthListener = listener;
		Intent intent = new Intent(mActivity, TencentAuth.class);
		mActivity.startActivityForResult(intent, REQUEST_CODE_AUTH);
	}
	
	public void authCallback(int requestCode, int resultCode, Intent data){
		if(requestCode==REQUEST_CODE_AUTH){
			if(resultCode==Activity.RESULT_OK){
				String accessToken = data.getStringExtra(ACCESS_TOKEN);
				if(accessToken!=null){
					Editor editor = mSharedPreferences.edit();
					editor.putString(ACCESS_TOKEN, accessToken);
					// expires_in arrives as a string of seconds and is turned into an absolute
					// time in milliseconds, e.g. "7776000" received at clock T is stored as T +
					// 7,776,000,000. A missing or non-numeric value makes Long.valueOf throw.
					editor.putLong(EXPIRES_IN, 1000*Long.valueOf(data.getStringExtra(EXPIRES_IN))+System.currentTimeMillis());
					editor.commit();
					initSession();
					fetchOpenId();
				}else{
					// Without a token the result extras are read for an error code and message; if
					// there is no code, the listener hears nothing.
					String error = data.getStringExtra("code");
					String errorMsg = data.getStringExtra("msg");
					if(error!=null&&mAuthListener!=null){
						mAuthListener.onError(error, errorMsg);
					}
				}
			}else if(mAuthListener!=null){ // cancel
				// Any result other than RESULT_OK is reported as a cancel, and data is not read.
				mAuthListener.onCancel();
			}
		}
	}
	
	@Override
	public boolean isSessionValide() {
		// Validity compares the stored expiry with the clock and needs the open id that sharing
		// sends; a token revoked on the server still reads as valid. With nothing stored the
		// default 0 makes this false.
		long expires = mSharedPreferences.getLong(EXPIRES_IN, 0);
		return expires>System.currentTimeMillis() && getOpenId()!=null;
	}
	
	public String getAccessToken(){
		return mSharedPreferences.getString(ACCESS_TOKEN, null);
	}
	
	public String getOpenId(){
		return mSharedPreferences.getString(OPEN_ID, null);
	}
	
	public void fetchOpenId(){
		// The dialog is created once and reused on later fetches; being non-cancelable, it stays
		// up until a callback below cancels it.
		if(mProgressDialog==null){
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getString(R.string.loading));
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.show();
		String url = "https://graph.z.qq.com/moc2/me";
		Bundle bundle = new Bundle();
		bundle.putString(ACCESS_TOKEN, getAccessToken());
		AsyncRequest asyncRequest = new AsyncRequest(mActivity);
		asyncRequest.request(url, bundle, new RequestListener() {
			@Override
			public void onError() {
				// A failed request reports an error with both arguments null.
				mProgressDialog.cancel();
				if(mAuthListener!=null){
					mAuthListener.onError(null, null);
				}
			}
			@Override
			public void onComplate(String response) {
				// The reply is parsed as URL-encoded key/value pairs. An openid key means success;
				// otherwise its code and msg go to the listener.
				Bundle bundle = Util.decodeUrl(response);
				String openid = bundle.getString("openid");
				if(openid!=null){
					mSharedPreferences.edit().putString(OPEN_ID, openid).commit();
					if(mAuthListener!=null){
						mAuthListener.onComplate();
					}
				}else if(mAuthListener!=null){
					mAuthListener.onError(bundle.getString("code"), bundle.getString("msg"));
				}
				mProgressDialog.cancel();
			}
			@Override
			public void onCencel() {}
		});
	}
	
	public interface AuthListener{
		void onError(String error, String errorMsg);
		void onComplate();
		void onCancel();
	}

	@Override
	public void disconnect() {
		// Clears token, expiry and open id together, so isSessionValide returns false afterwards.
		Editor editor = mSharedPreferences.edit();
		editor.clear();
		editor.commit();
	}
	
}
