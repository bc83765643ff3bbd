/*
 * Keeps one lazily created, process-wide Volley request queue and image loader, built from the
 * application context. The loader's memory cache counts entries, so it holds at most 52 bitmaps
 * regardless of their size. clearCache empties both memory and the queue's disk cache.
 */
package com.norrato.cribbage.util;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
	private static VolleySingleton instance;
	private RequestQueue requestQueue;
	private static Context appContext;
	private final LruCache<String, Bitmap> imageCache;
	private CachedImageLoader imageLoader;

	private VolleySingleton(Context context) {
		appContext = context.getApplicationContext();
		// Must follow the appContext assignment, since getRequestQueue builds the queue from it,
		// and must precede the loader, which takes the queue's disk cache.
		requestQueue = getRequestQueue();

		imageCache = new LruCache<String, Bitmap>(52);
		imageLoader = new CachedImageLoader(requestQueue, imageCache);
	}

	public static synchronized VolleySingleton getInstance(Context context) {
		if (instance == null) {
			instance = new VolleySingleton(context);
		}
		return instance;
	}

	/**
	 * Clear the cache of the app so new images will be reloaded
	 */
	public void clearCache() {
		imageLoader.clearAllCache();
	}
	public void clearDiskCache() {
		imageLoader.clearDiskCache();
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
		}
		return requestQueue;
	}
}
