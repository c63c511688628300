/*
 * Runs one HTTP request off the main thread through Util.openUrl and reports the outcome to a
 * RequestListener on the main thread. request stores the listener and starts a new RequestTask. A
 * null result, including after a caught protocol or HTTP exception, becomes onError, a non-null
 * result becomes onComplate, and cancel() leads to onCencel. The listener and the current task sit
 * in fields shared by every call, so a second request replaces both.
 */
package com.dorrara.iquizmobile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dorrara.iquizmobile.Util.Method;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;

public class AsyncRequest {
	private Context mContext;
	private RequestListener mListener;
	/**
	 * Only the most recent task is kept, and cancel() acts on that one.
	 */
	private RequestTask mRequestTask;
	public interface RequestListener {
		void onCencel();
		void onComplate(String result);
		void onError();
	}
	
	public AsyncRequest(Context context) {
		mContext = context;
	}
	
	public void request(String url, Bundle params, Method method, RequestListener listener) {
		// The listener is read by the task when it finishes, so an earlier task still running also
		// reports to this listener.
		mListener = listener;
		mRequestTask = new RequestTask(url, method, params);
		mRequestTask.execute();
	}
	
	public void request(String url, Bundle params, RequestListener listener) {
		mListener = listener;
		mRequestTask = new RequestTask(url, Method.get, params);
		mRequestTask.execute();
	}

	public void cancel() {
		if(mRequestTask != null) {
			// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
			// listener gets onCencel and not onError.
			mRequestTask.cancel(true);
		}
	}
	
	private class RequestTask extends AsyncTask<Void, Void, String> {

		private String mUrl;
		private Method mMethod;
		private Bundle mParams;

		
		public RequestTask(String url, Method method, Bundle params) {
			mUrl = url;
			mMethod = method;
			mParams = params;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				return Util.openUrl(mContext, mUrl, mMethod, mParams);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
			// Reached only after a caught exception; onPostExecute turns this null into onError.
			return null;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result == null) {
				if(mListener != null) {
					mListener.onError();
				}
			} else {
				if(mListener != null) {
					mListener.onComplate(result);
				}
			}
		};
		
		protected void onCancelled() {
			super.onCancelled();
			if(mListener != null) {
				mListener.onCencel();
			}
		};
	}
}
