package com.norrato.cribbage.util;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * A Volley ImageLoader whose memory cache is the given LruCache map, and which can also clear the
 * request queue's cache.
 */
public class CachedImageLoader extends ImageLoader {
	private final Cache diskCache;
	private final LruCache<String, Bitmap> memoryCache;

	/**
	 * Lookups and stores go straight to the map under ImageLoader's own keys.
	 */
	public CachedImageLoader(RequestQueue queue, final LruCache<String, Bitmap> cache) {
		super(queue, new ImageLoader.ImageCache() {
			public Bitmap getBitmap(String key) {
				return cache.get(key);
			}
			public void putBitmap(String key, Bitmap b) {
				cache.put(key, b);
			}
		});
		diskCache = queue.getCache();
		memoryCache = cache;
	}

	public void clearAllCache() {
		clearDiskCache();
		clearMemoryCache();
	}

	public void clearDiskCache() {
		diskCache.clear();
	}
	public void clearMemoryCache() {
		memoryCache.evictAll();
	}
}
