/*
 * Stand-in for the Facebook Android SDK's Facebook class, which no registry serves. Sign-in
 * completes at once with a made token, dialogs complete and keep their action and parameters, and
 * "me" answers with the name set in userName. userCancels makes the user cancel instead.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

    public static String userName = "iQuiz User";
    public static boolean userCancels = false;
    public static String lastAction;
    public static Bundle lastParams;

    private String mAppId;
    private String mAccessToken;
    private long mAccessExpires;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && mAccessExpires > System.currentTimeMillis();
    }

    /**
     * Here sign-in completes at once with a made token, while the SDK first shows a login dialog
     * or the Facebook app.
     */
    public void authorize(Activity activity, DialogListener listener) {
        if (userCancels) {
            listener.onCancel();
            return;
        }
        mAccessToken = mAppId + "-" + System.nanoTime();
        mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH;
        listener.onComplete(new Bundle());
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        lastAction = action;
        lastParams = parameters;
        if (userCancels) {
            listener.onCancel();
        } else {
            listener.onComplete(new Bundle(parameters));
        }
    }

    /**
     * Only "me" on a valid session answers here, with just the name and no Graph API call as the
     * SDK makes.
     */
    public String request(String graphPath) throws MalformedURLException, IOException {
        if (!"me".equals(graphPath) || !isSessionValid()) {
            throw new IOException("no such graph path for this session: " + graphPath);
        }
        try {
            return new JSONObject().put("name", userName).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
