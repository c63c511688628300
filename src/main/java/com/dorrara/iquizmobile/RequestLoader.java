/*
 * Loader that fetches a URL's response as a String through Util.openUrl and keeps the last
 * delivered result. The shorter constructors default to GET and the data_url resource.
 * onStartLoading redelivers a cached result, or loads when the network is up, or shows a toast and
 * delivers null when it is not. onStopLoading cancels any running load.
 */
package com.dorrara.iquizmobile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.widget.Toast;

import com.dorrara.iquizmobile.Util.Method;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;

public class RequestLoader extends AsyncTaskLoader<String> {
	private Bundle mParams;
	private Method mMethod;
	private String mUrl;
	/**
	 * Non-null means later starts reuse it without a new request. A null result, from an error or
	 * from no network, leaves it null, so the next start tries again.
	 */
	private String mData;
	public RequestLoader(Context context, Bundle params) {
		this(context, Method.get, params);
	}
	
	public RequestLoader(Context context, Method method, Bundle params) {
		this(context, method, context.getString(R.string.data_url), params);
	}
	
	public RequestLoader(Context context, Method method, String url, Bundle params) {
		super(context);
		mParams = params;
		mMethod = method;
		mUrl = url;
	}

	@Override
	public String loadInBackground() {
		try {
			return Util.openUrl(getContext(), mUrl, mMethod, mParams);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		}
		// Callers get the same null here as in the offline case.
		return null;
	}
	
	@Override
	public void deliverResult(String data) {
		mData = data;
		super.deliverResult(data);
	}
	
	@Override
	public void onCanceled(String data) {
		super.onCanceled(data);
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		if(mData == null) {
			if(Util.isNetworkAvailable(getContext())) {
				forceLoad();
			} else {
				Toast.makeText(getContext(), getContext().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				cancelLoad();
				// Delivering null right away gives the caller an answer even though no load runs.
				deliverResult(null);
			}
		} else {
			deliverResult(mData);
		}
	}
	
	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		cancelLoad();
	}

}
