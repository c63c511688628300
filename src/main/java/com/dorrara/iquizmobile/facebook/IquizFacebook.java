/*
 * Wraps a Facebook SDK object for the app's activities and keeps its session in the private
 * "facebook" SharedPreferences file. The constructor restores the saved token and expiry, and auth
 * stores them after a successful login. fetchMe and getMe read a cached user name, which
 * FetchMeTask fills by requesting "me" off the UI thread, and disconnect wipes all of it. Each
 * instance is tied to the Activity passed in, which serves as the context for the login dialog,
 * the toasts and the progress dialog.
 */
package com.dorrara.iquizmobile.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.IConnect;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.Util;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class IquizFacebook implements IConnect {
    private static final String PROFERENCES_NAME = "facebook";
    private static final String TAG = "IquizFacebook";

    private Activity mActivity;
    private Facebook mFacebook;
    private SharedPreferences mPrefs;

    private ProgressDialog mProgressDialog;

    public IquizFacebook(Activity activity) {
        // The application id comes from a string resource, so it is read once per wrapper through
        // the given activity.
        mFacebook = new Facebook(activity.getString(R.string.facebook_app_id));
        mActivity = activity;
        mPrefs = activity.getSharedPreferences(PROFERENCES_NAME, Context.MODE_PRIVATE);

        String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);
        // Only saved values are applied, so on a fresh install the Facebook object keeps its
        // default token and expiry.
        if (access_token != null) {
            mFacebook.setAccessToken(access_token);
        }
        if (expires != 0) {
            mFacebook.setAccessExpires(expires);
        }
    }

    public Facebook getFacebook() {
        return mFacebook;
    }

    public boolean isSessionValid() {
        return (mFacebook.isSessionValid());
    }

    /**
     * Errors are shown as a toast here before they are passed on to the caller's listener; a
     * cancel is passed on unchanged.
     */
    public void auth(final Facebook.DialogListener listener) {
        mFacebook.authorize(mActivity, new Facebook.DialogListener() {

            @Override
            public void onFacebookError(FacebookError e) {
                displayToast(e.getMessage());
                listener.onFacebookError(e);
            }

            @Override
            public void onError(DialogError e) {
                displayToast(e.getMessage());
                listener.onError(e);
            }

            @Override
            public void onComplete(Bundle values) {
                // The token and expiry are saved before the caller's onComplete runs, so any
                // wrapper created afterwards restores this session.
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putString("access_token", mFacebook.getAccessToken());
                edit.putLong("access_expires", mFacebook.getAccessExpires());
                edit.commit();

                // 清空登录过的帐号
                Util.clearCookie(mActivity);
                listener.onComplete(values);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    /**
     * When a name is cached, the callback runs synchronously, before fetchMe returns. Otherwise
     * FetchMeTask calls back later on the UI thread, so callers must handle both timings.
     */
    public void fetchMe(final FetchCallback callback) {
        String name = mPrefs.getString("name", null);
        if (name == null) {
            new FetchMeTask(callback).execute();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            callback.onComplate(bundle);
        }
    }

    /**
     * This never returns null, but the bundle's "name" entry is null until FetchMeTask has stored
     * one or after disconnect.
     */
    public Bundle getMe() {
        String name = mPrefs.getString("name", null);
        Bundle bundle = new Bundle();
        bundle.putString("name", name);

        return bundle;
    }

    /**
     * Shows the progress dialog, requests the Graph "me" object in the background, then caches and
     * reports the name on the UI thread. Cancelling the progress dialog cancels the task.
     */
    private class FetchMeTask extends AsyncTask<Void, Void, String> implements DialogInterface.OnCancelListener {

        private FetchCallback mCallback;

        public FetchMeTask(FetchCallback callback) {
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is created once per wrapper and reused, so its cancel listener
            // stays bound to the task that first created it.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setMessage(mActivity.getString(R.string.loading));
                mProgressDialog.setOnCancelListener(this);
            }
            
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // URL and I/O failures are swallowed and become a null result, which onPostExecute
                // reports through onError.
                return mFacebook.request("me");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                JSONObject obj;
                try {
                    obj = new JSONObject(result);
                    // A response without a "name" key makes getString throw JSONException, which
                    // leads to onError rather than onComplate.
                    String name = obj.getString("name");
                    if (name != null) {
                        SharedPreferences.Editor edit = mPrefs.edit();
                        edit.putString("name", name);
                        edit.commit();
                        Bundle bundle = new Bundle();
                        bundle.putString("name", name);
                        mCallback.onComplate(bundle);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    mCallback.onError();
                }
            } else {
                mCallback.onError();
            }

            // The dialog is dismissed only after the callback has run, on every path through
            // onPostExecute.
            mProgressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mCallback.onCancel();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Passing true allows the blocking request thread to be interrupted, and the dialog is
            // dismissed here because onPostExecute will not run.
            cancel(true);
            mProgressDialog.dismiss();
        }
    }

    /**
     * onComplate receives a Bundle whose "name" entry holds the user's name, the same shape that
     * getMe returns.
     */
    public interface FetchCallback {
        public void onError();

        public void onCancel();

        public void onComplate(Bundle params);
    }

    @Override
    public boolean isSessionValide() {
        return isSessionValid();
    }

    /**
     * Clears the token, its expiry and the cached name together, stored and in memory.
     */
    @Override
    public void disconnect() {
        mFacebook.setAccessToken(null);
        mFacebook.setAccessExpires(0);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.clear();
        edit.commit();
    }

    public void displayToast(String text) {
        // Shows a short toast using the wrapper's activity as the context.
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
    }

}
