package com.norrato.cribbage;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

import b.a.d_2;

/*
* BitmapCache is a singleton holding a map of soft-referenced bitmaps.
* 
* cleanup() clears the map and drops the instance.
*/
public class BitmapCache
{
	private static BitmapCache instance = null;
	private static d_2<SoftReference<Bitmap>> cache = null;
	
	private BitmapCache()
	{
		// The constructor replaces the static cache, so an instance built after cleanup() starts
		// with a new cache.
		cache = new d_2<SoftReference<Bitmap>>();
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
