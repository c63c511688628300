/*
 * Lets the user add a comment and share a link to QQ, with the summary and url taken from the
 * starting intent and the app logo as the image. OK shares at once if the stored session is valid;
 * otherwise it starts the QQ login through Tencent. The login result arrives in onActivityResult
 * and is forwarded to authCallback, and sendShare runs once the open id has been fetched.
 * sendShare posts the form to the add_share endpoint, toasts the outcome and closes the screen;
 * Cancel closes it without sharing.
 */
package com.dorrara.iquizmobile.qq;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.dorrara.iquizmobile.AsyncRequest;
import com.dorrara.iquizmobile.AsyncRequest.RequestListener;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.Util;
import com.dorrara.iquizmobile.Util.Method;
import com.dorrara.iquizmobile.view.AsyncImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentShareActivity extends SherlockActivity implements View.OnClickListener, DialogInterface.OnCancelListener{
	
	private static final String URL_ADD_SHARE = "https://graph.qq.com/share/add_share";
	private EditText mEditText;
	private String iconUrl;
	private ProgressDialog mProgressDialog;
	/**
	 * Built with this activity, so login results come back through this activity's
	 * onActivityResult.
	 */
	Tencent mTencent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.qq_share);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setOnCancelListener(this);
		// Not cancelable, so the back key cannot dismiss the dialog while a share request is
		// running.
		mProgressDialog.setCancelable(false);
		
		mEditText = (EditText) findViewById(android.R.id.edit);
		iconUrl = getString(R.string.logo_url);
		((AsyncImageView)findViewById(R.id.iconView)).setUrl(iconUrl);
		((TextView)findViewById(R.id.summary)).setText(getIntent().getStringExtra("summary"));
		
		findViewById(R.id.okButton).setOnClickListener(this);
		findViewById(R.id.cancelButton).setOnClickListener(this);
		mTencent = new Tencent(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding is required: without it the token is never stored and the pending share never
		// runs. authCallback ignores other request codes.
		mTencent.authCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void sendShare(){
		Bundle params = new Bundle();
		// Token and open id are read from Tencent's preferences at call time, after login has
		// stored them.
		params.putString(Tencent.ACCESS_TOKEN, mTencent.getAccessToken());
		params.putString("openid", mTencent.getOpenId());
		params.putString("oauth_consumer_key", Tencent.APP_ID);
		params.putString("title", getString(R.string.app_name));
		String shareUrl = getIntent().getStringExtra("url");
		params.putString("url", shareUrl);
		Util.logd("TencentShareActivity", "url:"+shareUrl);
		params.putString("comment", mEditText.getEditableText().toString());
		params.putString("summary", getIntent().getStringExtra("summary"));
		params.putString("images", iconUrl);
		params.putString("site", getString(R.string.app_full_name));
		mProgressDialog.show();
		new AsyncRequest(this).request(URL_ADD_SHARE, params, Method.post, new RequestListener() {
			
			@Override
			public void onError() {
				Toast.makeText(TencentShareActivity.this, getString(R.string.share_failure), Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
				finish();
			}
			
			@Override
			public void onCencel() {}
			
			@Override
			public void onComplate(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// A reply that is not JSON or lacks ret shows no toast, but the dialog is
					// still dismissed and the screen closed below.
					int ret = jsonObject.getInt("ret");
					Toast.makeText(TencentShareActivity.this, getString(ret==0? R.string.share_success:R.string.share_failure), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mProgressDialog.dismiss();
				finish();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okButton:
			if(mTencent.isSessionValide()){
				sendShare();
			}else{
				// Login errors and cancels are ignored, leaving the screen open so the user can
				// press OK again.
				mTencent.auth(new Tencent.AuthListener() {
					
					@Override
					public void onError(String error, String errorMsg) {}
					
					@Override
					public void onComplate() {
						sendShare();
					}
					
					@Override
					public void onCancel() {}
				});
			}
			break;
		case R.id.cancelButton:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {}
}
