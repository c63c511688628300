/*
 * WebView that shows an OAuth login page, with JavaScript on.
 */
package com.dorrara.iquizmobile.view;

import android.content.Context;
import android.webkit.WebView;

public class AuthWebView extends WebView {

    public AuthWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
