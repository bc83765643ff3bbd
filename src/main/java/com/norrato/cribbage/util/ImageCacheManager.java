package com.norrato.cribbage.util;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import com.android.volley.RequestQueue;

/**
 * Singleton class to handle remote image fetching
 * 
 */
public class ImageCacheManager {

	/**
	 * There is one instance per process. The application context from the first getInstance call is kept, and
	 * later ones are ignored.
	 */
	private static ImageCacheManager instance;
	private static Context appContext;
	private RequestQueue requestQueue;
	private BitmapCacheLoader imageLoader;
	private final LruCache<String, Bitmap> bitmapCache;


	private ImageCacheManager(Context context) {
		appContext = context.getApplicationContext();
		// getRequestQueue reads appContext, so appContext has to be assigned before this call.
		this.requestQueue = getRequestQueue();
		bitmapCache = new LruCache<String, Bitmap>(52);

		imageLoader = new BitmapCacheLoader(this.requestQueue,bitmapCache);
	}

	public static synchronized ImageCacheManager getInstance(Context context) {
		if (null == instance){
			instance = new ImageCacheManager(context);
		}
		return instance;
	}


	public void clearCache() {
		imageLoader.clearAllCache();
	}

	public void clearDiskCache() {
		imageLoader.clearDiskCache();
	}

	/**
	 * Return the ImageLoader which does the fetching and caching for remote images
	 */
	public ImageLoader getImageLoader() {
		return imageLoader;
	}


	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			// The application context is used so the queue does not keep an activity alive.
			requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
		}
		return requestQueue;
	}
}
