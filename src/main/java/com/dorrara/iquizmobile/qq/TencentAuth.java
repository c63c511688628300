/*
 * Shows QQ's OAuth login page in a web view using the implicit token flow and hands the outcome
 * back to the calling activity. The authorize request names a custom-scheme redirect. When the
 * page navigates there, the client parses the URL fragment into intent extras, sets RESULT_OK and
 * finishes, so Tencent.authCallback finds access_token and expires_in, or code and msg. A progress
 * dialog is shown while each page loads.
 */
package com.dorrara.iquizmobile.qq;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.Util;
import com.dorrara.iquizmobile.view.AuthWebView;

import java.net.MalformedURLException;
import java.net.URL;

public class TencentAuth extends SherlockActivity {
	
	private static final String AUTH_URL = "https://graph.qq.com/oauth2.0/authorize";
	private static final String REDIRECT_URI = "tencentauth://auth.qq.com";
	private static final String TAG = "TencentAuth";
	private WebView mWebView;
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading));
		
		Bundle params = new Bundle();
		params.putString("response_type", "token");
		params.putString("client_id", Tencent.APP_ID);
		params.putString("redirect_uri", REDIRECT_URI);
		params.putString("display", "mobile");
		// Scope names go as one comma-separated value; the share screen later posts to add_share
		// with the token this page returns.
		params.putString("scope", "add_share,add_t");
		
		mWebView = new AuthWebView(this);
		// loadUrl only queues the request, so the clients set on the next lines are already
		// attached before any page callback runs on this thread.
		mWebView.loadUrl(AUTH_URL + "?" + Util.encodeUrl(params));
		mWebView.setVisibility(View.VISIBLE);
		mWebView.setWebViewClient(new AuthWebViewClient());
		mWebView.setWebChromeClient(new AuthWebChromeClient());
		setContentView(mWebView, new LayoutParams(LayoutParams.FILL_PARENT,
		        LayoutParams.FILL_PARENT));
	}
	
	@Override
	protected void onDestroy() {
		mWebView.stopLoading();
		super.onDestroy();
	}
	
	private class AuthWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Util.logd(TAG, "url:"+url);
			// Only the redirect URI is intercepted; every other link loads in the web view as
			// usual.
			if(url.startsWith(REDIRECT_URI)){
				try {
					// the token is passed in the fragment of the redirect URL
					url = url.replace("tencentauth", "http");
					URL urlPase = new URL(url);
					Bundle bundle = Util.decodeUrl(urlPase.getRef());
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				} catch (MalformedURLException e) {
					// On a parse failure the activity stays open, and true is still returned, so
					// the redirect page itself is not loaded.
					e.printStackTrace();
				}
				return true;
			}else{
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shown for every page start and dismissed in onPageFinished, so redirects inside the
			// login flow reuse the same dialog.
			mProgressDialog.show();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressDialog.dismiss();
			super.onPageFinished(view, url);
		}
	}

	private class AuthWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
		        JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}
	}
}
