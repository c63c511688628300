/*
 * Application base shared by the builds: forces the locale a build asks for and holds what the
 * whole app shares, one HttpClient for Util.openUrl and one ImageCache for AsyncImageView.
 */
package com.dorrara.iquizmobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dorrara.iquizmobile.facebook.FacebookRequestActivity;
import com.dorrara.iquizmobile.image.ImageCache;

import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

public class IquizBaseApplication extends Application {

    private HttpClient mHttpClient;
    private ImageCache mImageCache;

    public void setDefaultLocale(String language, String country) {
        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);
        Configuration config = getResources().getConfiguration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Requests run on several AsyncTask and loader threads at once, so the client pools its
        // connections.
        mHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
        mImageCache = new ImageCache(this);
        mImageCache.clearFromSD();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mImageCache.clear();
    }

    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    public void share(Context context, Bundle s, Bundle p) {
        new ShareDialog(context, s, p);
    }

    /**
     * Facebook app requests are the invitations; without extras the request sends the default text.
     */
    public void invite(Activity activity) {
        activity.startActivity(new Intent(activity, FacebookRequestActivity.class));
    }
}
