package com.norrato.cribbage;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

import androidx.collection.LongSparseArray;

/*
* BitmapCache is a singleton holding a map of soft-referenced bitmaps.
* 
* cleanup() clears the map and drops the instance.
*/
public class BitmapCache
{
	private static BitmapCache instance = null;
	private static LongSparseArray<SoftReference<Bitmap>> cache = null;
	
	private BitmapCache()
	{
		// The constructor replaces the static cache, so an instance built after cleanup() starts
		// with a new cache.
		cache = new LongSparseArray<SoftReference<Bitmap>>();
	};
	
	public static synchronized BitmapCache getInstance()
	{
		if (null == instance)
		{
			instance = new BitmapCache();
		}
		return instance;
	};
	
	public static void cleanup()
	{
		if (BitmapCache.cache != null)
		{
			try
			{
				BitmapCache.cache.clear();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// The next getInstance() call builds a new instance.
		BitmapCache.instance = null;
	}
}
