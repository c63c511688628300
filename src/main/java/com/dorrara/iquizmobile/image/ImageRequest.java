/*
 * Loads a bitmap for a URL in an AsyncTask, checking ImageCache first and otherwise downloading it
 * and caching the result. The outcome is delivered to the callback on the main thread as complete
 * or error, and cancellation is reported separately.
 */
package com.dorrara.iquizmobile.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dorrara.iquizmobile.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * request a image from server.
 * 
 * read from {@link ImageCache} first. if doesn't exist, request from server
 */
public class ImageRequest {
	private static final String TAG = "ImageRequest";
	/**
	 * Counts only null streams; any exception ends the attempt at once.
	 */
	private static final int MAX_TRY = 3;
	
	private ImageCache mImageCache;
	
	public ImageRequest(ImageCache cache) {
		mImageCache = cache;
	}
	
	public void request(String url, ImageRequestCallback callback) {
		new RequestTask(url, callback).execute();
	}
	
	private class RequestTask extends AsyncTask<Void, Void, Bitmap> {
		private String mUrl;
		private ImageRequestCallback mCallback;
		
		public RequestTask(String url, ImageRequestCallback callback) {
			mUrl = url;
			mCallback = callback;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			if(mUrl != null) {
				// The cache lookup may read from disk, which is one reason it runs in the
				// background.
				Bitmap bmp = mImageCache.get(mUrl);
				if(bmp != null) {
					return bmp;
				}
				
				// if no stream is opened, we will try again
				int failTime = 0;
				while(failTime < MAX_TRY) {
					try {
						URL imageUrl = new URL(mUrl);
						InputStream in = imageUrl.openStream();
						if(in != null) {
							// Data that cannot be decoded yields null, which is neither retried
							// nor cached.
							bmp = BitmapFactory.decodeStream(in);
							in.close();
							
							if(bmp != null) {
								mImageCache.put(mUrl, bmp);
							}
							return bmp;
						} else {
							failTime++;
						}
					} catch (MalformedURLException e) {
						Util.logw(TAG, e.getMessage());
						return null;
					} catch (IOException e) {
						return null;
					}
				}
				return null;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(mCallback != null) {
				if(result == null) {
					// A null result covers a null URL, undecodable data, a malformed URL, an IO
					// error or exhausted retries.
					mCallback.onImageRequestError(mUrl);
				} else {
					mCallback.onImageRequestComplate(mUrl, result);
				}
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			if(mCallback != null) {
				// When the task is cancelled, AsyncTask skips onPostExecute, so this is the only
				// callback that fires.
				mCallback.onImageRequestCancel(mUrl);
			}
			super.onCancelled();
		}
	}
	
	public interface ImageRequestCallback {
		void onImageRequestComplate(String url, Bitmap bmp);
		void onImageRequestError(String url);
		void onImageRequestCancel(String url);
	}
}
