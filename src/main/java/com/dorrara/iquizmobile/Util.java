/*
 * Static helpers used across the app: MD5 hex hashing, logging that only runs when a compile-time
 * flag is set, converting Bundles to and from URL query strings, HTTP GET and POST through the
 * application's shared HttpClient, network and storage checks, cookie clearing, and routing share
 * requests. openUrl uses encodeUrl for GET parameters, and parseUrl uses decodeUrl to merge a
 * URL's query and fragment. All share overloads lead into the three-argument form, which chooses
 * between the application's own share handler and a ShareDialog based on the package name.
 */
package com.dorrara.iquizmobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class Util {
    /**
     * Controls logd, logw and logv; while it is false, those methods do nothing.
     */
    private static final boolean DEBUG = false;
    
    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes, or null if the MD5
     * algorithm is not available.
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Pads single-digit bytes so each byte gives two characters: 0x0A becomes "0a", while
            // -1 is masked to 0xFF and gives "ff".
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }
    
    public static void logd(String tag, String s) {
        if (DEBUG) {
            Log.d(tag, s);
        }
    }

    public static void logw(String tag, String s) {
        if (DEBUG) {
            Log.w(tag, s);
        }
    }
    
    public static void logv(String tag, String s) {
        if (DEBUG) {
            Log.v(tag, s);
        }
    }
    
    /**
     * Joins every key as key=value with '&' between pairs, in keySet order. Only values are
     * URL-encoded as UTF-8 and keys are appended unchanged. A missing or non-string value becomes
     * empty, so {q:"a b", r:null} gives "q=a+b&r=".
     */
    public static String encodeUrl(Bundle parameters) {
        StringBuilder sb = new StringBuilder();
        try {
            boolean first = true;
            for (String key : parameters.keySet()) {
                if (first) first = false; else sb.append("&");
                String value = parameters.getString(key);
                if(value==null)value="";
                sb.append(key + "=" + URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    
    /**
     * Reverses encodeUrl: splits on '&' and then on '=', and keeps only pieces that have exactly
     * one key and one value, so "a", "a=" and "a=b=c" are all dropped. A null input gives an empty
     * Bundle.
     */
    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        try {
        if (s != null) {
            String array[] = s.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                if (v.length == 2) {
	                params.putString(URLDecoder.decode(v[0], "utf-8"),
	                        URLDecoder.decode(v[1], "utf-8"));
                }
            }
        }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params;
    }
      
    /**
     * Collects parameters from both the query and the fragment. The fragment is added last, so for
     * "?a=1#a=2" the result holds a=2. A malformed URL gives an empty Bundle.
     */
    public static Bundle parseUrl(String url) {
        try {
            URL u = new URL(url);
            Bundle b = decodeUrl(u.getQuery());
            b.putAll(decodeUrl(u.getRef()));
            return b;
        } catch (MalformedURLException e) {
            return new Bundle();
        }
    }


    public enum Method {
        get,
        post
    };

    public static final String openUrl(Context context,String url, Method method,
            Bundle params) throws ClientProtocolException, HttpException {
        String response = null;
        // Reuses the single HttpClient held by the application, so the context must belong to an
        // IquizBaseApplication. The 30-second timeouts below are written into that shared client's
        // parameters on every call.
        HttpClient httpclient = ((IquizBaseApplication) context.getApplicationContext()).getHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);  
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), 30000); 
        try {
            HttpResponse execute;
            if (method == Method.get) {
                if (params != null) {
                    url = url+"?"+encodeUrl(params);
                }
                HttpGet request = new HttpGet(url);
                execute = httpclient.execute(request);
            } else {
                // POST sends the parameters as a UTF-8 form body instead of in the URL.
                List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
                if (params != null) {
	                for (String key : params.keySet()) {
	                    String value = params.getString(key);
	                    data.add(new BasicNameValuePair(key, value));
	                }
                }
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
                execute = httpclient.execute(request);
            }
            
            int code = execute.getStatusLine().getStatusCode();
            // Only a 200 status produces a result. Any other status, a missing entity, an empty
            // body or an IOException leaves the result null.
            if (code == 200) {
                HttpEntity entity = execute.getEntity();
                if (entity == null) {
                    response = null;
                } else {
                    InputStreamReader isr = new InputStreamReader(entity.getContent());
                    try {
                        char[] buffer = new char[512];
                        StringBuilder sb = new StringBuilder();
                        int l = -1;
                        while ((l = isr.read(buffer)) != -1) {
                            sb.append(buffer, 0, l);
                        }
                        if (sb.length() > 0) response = sb.toString();
                    } catch (IOException e) {
                    } finally {
                        isr.close();
                    }
                }
            } else {
                // The message string is built before logd checks DEBUG, so the error body, if any
                // (204 and 304 have none), is read here even when nothing gets logged.
                HttpEntity entity = execute.getEntity();
                logd("openurl", "请求出错了\nurl: "+url+"\ndata: "+(entity == null ? null : EntityUtils.toString(entity)));
            }
        } catch (IOException e) {
        }
        return response;
    }
    
    /**
     * Returns true as soon as any network reports itself connected. Returns false if none does or
     * if the connectivity service is missing.
     */
    public static final boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            for (NetworkInfo network : cm.getAllNetworkInfo()) {
                if (network.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static final void clearCookie(Context context) {
        // Makes sure a CookieSyncManager instance exists before the CookieManager is used to
        // remove every stored cookie.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }
    
    public static final boolean isHaveSdcard() {
        String status = Environment.getExternalStorageState();
        // Only a read-write mount counts; read-only or removed storage returns false.
        return (status.equals(Environment.MEDIA_MOUNTED));
    }
    
    public static final void share(Context context, int type) {
        Bundle s = new Bundle();
        s.putInt("type", type);
        Util.share(context, s, null);
    }
    
    public static final void share(Context context, int type, String title, Bundle param) {
        Bundle s = new Bundle();
        s.putInt("type", type);
        s.putString("quiz_title", title);
        Util.share(context, s, param);
    }
    
    /**
     * s carries what the share displays (type and titles) and p carries the extra parameters. A
     * build whose package name matches hands both to the application; any other build opens a
     * ShareDialog.
     */
    public static final void share(Context context, Bundle s, Bundle p) {
        if (context.getPackageName().equals("com.dorrara.iquizmobile.qzone")) {
            ((IquizBaseApplication) context.getApplicationContext()).share(context, s, p);
        } else {
            new ShareDialog(context, s, p);
        }
    }
}
