/*
 * Two-level bitmap cache keyed by URL: an in-memory LRU bounded by bitmap bytes, plus PNG files in
 * the app's external cache directory named by the md5 of the URL. get falls back from memory to
 * disk and copies disk hits back into memory. clearFromSD trims the disk copies, oldest first,
 * once their total exceeds 10 MB.
 */
package com.dorrara.iquizmobile.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.dorrara.iquizmobile.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class ImageCache {
	private static final String TAG = "ImageCache";
	
	// 5 m
	private static final int CACHE_SIZE = 5 * 1024 * 1024;
	// cache data no more than 10 M
	private static final long EXTERNAL_CACHE_SIZE = 10 * 1024 * 1024;
	
	private LruCache<String, Bitmap> mLruCache;
	private Context mContext;
	
	public ImageCache(Context context) {
		mContext = context;
		// The 5 MB budget is counted in bytes through sizeOf. Example: a 100x100 ARGB_8888 bitmap
		// has 400 row bytes × 100 rows = 40,000 bytes, so about 130 of them fit.
		mLruCache = new LruCache<String, Bitmap>(CACHE_SIZE) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}
	
	/**
	 * put resource into cache
	 * 
	 * store in memory first, if has sdcard, store in external cache, too
	 * 
	 * @param url
	 * @param bmp
	 */
	public void put(String url, Bitmap bmp) {
		if(bmp != null) {
			mLruCache.put(url, bmp);
		}
		
		if(Util.isHaveSdcard()) {
			File cacheDir = mContext.getExternalCacheDir();
			if(cacheDir != null) {
				// Hashing the URL gives a flat, fixed-length file name, the same key get uses.
				File file = new File(cacheDir, Util.md5(url));
				file.deleteOnExit();
				try {
					file.createNewFile();
					FileOutputStream f = new FileOutputStream(file);
					// PNG is lossless, so the quality value has no effect.
					bmp.compress(Bitmap.CompressFormat.PNG, 90, f);
					f.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * get a bitmap
	 * 
	 * get from memory, if null, get from external cache
	 * 
	 * @param url
	 * @return
	 */
	public Bitmap get(String url) {
		Bitmap bmp = mLruCache.get(url);
		if(bmp == null) {
			// get from externacal cache
			File cacheDir = mContext.getExternalCacheDir();
			if(cacheDir != null) {
				File file = new File(cacheDir, Util.md5(url));
				if(file.isFile()) {
					// file exist
					file.setLastModified(System.currentTimeMillis());
					bmp = BitmapFactory.decodeFile(file.toString());
					
					if(bmp != null) {
						mLruCache.put(url, bmp);
					}
				}
			}
		}
		
		return bmp;
	}
	
	/**
	 * clear the whole cache
	 */
	public void clear() {
		mLruCache.evictAll();
	}
	
	/**
	 * clear cached images on the external cache.
	 * 
	 * if the external cache holds more than EXTERNAL_CACHE_SIZE bytes, delete the oldest images.
	 */
	public void clearFromSD() {
		Util.logv(TAG, "start clear image");
		long size = 0;
		File cacheDir = mContext.getExternalCacheDir();
		File files[];
		if(cacheDir != null) {
			files = cacheDir.listFiles();
			int cnt = files.length;
			
			for(int i = 0 ; i < cnt; i++) {
				size += files[i].length();
			}
			
			// Nothing is deleted until the total exceeds the limit.
			if(size > EXTERNAL_CACHE_SIZE) {
				// sort the array by modify date.
				Arrays.sort(files, new Comparator<File>() {

					@Override
					public int compare(File lhs, File rhs) {
						long lastL = lhs.lastModified();
						long lastR = rhs.lastModified();
						return (lastL < lastR ? -1 : (lastL == lastR ? 0 : 1));
					}
				});
				
				// Oldest files are deleted until at least the excess is gone. Example: 12 MB total
				// gives a 2 MB excess; removing files of 1.5 MB and 0.8 MB leaves delSize at -0.3
				// MB and stops the loop.
				long delSize = size - EXTERNAL_CACHE_SIZE;
				for(int i = 0 ; i < cnt && delSize > 0; i++) {
					delSize -= files[i].length();
					files[i].delete();
				}
				
				// The logged value is what remains of the excess, zero or negative after trimming.
				Util.logd(TAG, "delete image, size : " + delSize);
			}
		}
	}
}
