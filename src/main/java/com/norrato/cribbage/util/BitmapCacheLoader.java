/*
 * Volley image loader that uses the supplied LruCache, keyed by URL, as its in-memory image cache.
 * It also keeps the request queue's disk cache so that either tier, or both, can be emptied on
 * demand.
 */
package com.norrato.cribbage.util;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.Cache;
import com.android.volley.toolbox.ImageLoader;

import com.android.volley.RequestQueue;

public class BitmapCacheLoader extends ImageLoader {
	 private final LruCache<String, Bitmap> memoryCache;
	 private final Cache diskCache;

	    public BitmapCacheLoader(RequestQueue queue, LruCache<String, Bitmap> cache) {
	        // The anonymous ImageCache only forwards to the same LruCache stored in memoryCache,
	        // so clearMemoryCache empties exactly what the loader reads from.
	        super(queue, new ImageLoader.ImageCache() {
	            @Override
	            public Bitmap getBitmap(String url) {
	                return cache.get(url);
	            }
	 
	            @Override
	            public void putBitmap(String url, Bitmap bitmap) {
	                cache.put(url, bitmap);
	            }
	        });
	        
	        this.memoryCache = cache;
	        // Whatever cache the queue returns at construction is the one clearDiskCache later
	        // clears.
	        this.diskCache = queue.getCache();
	    }
	 
	    public void clearDiskCache(){ 
	    	this.diskCache.clear();
	    }
	    
	    public void clearMemoryCache() { 
	    	this.memoryCache.evictAll();
	    }
	    
	    public void clearAllCache() { 
	    	this.clearDiskCache();
	    	this.clearMemoryCache();
	    }
}
