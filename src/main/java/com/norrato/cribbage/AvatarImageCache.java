/*
 * Process-wide singleton mapping player ids to softly held avatar bitmaps, so the garbage
 * collector may reclaim images under memory pressure. The map is static but is created in the
 * private constructor. cleanup therefore clears the map and drops the instance, and the next
 * getInstance builds a fresh, empty map.
 */
package com.norrato.cribbage;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class AvatarImageCache {

	private static AvatarImageCache _instance = null;
	private static HashMap<Long, SoftReference<Bitmap>> mImages;
	
	public static synchronized AvatarImageCache getInstance() {
		if (_instance == null) {
			_instance = new AvatarImageCache();
		}
		
		return _instance;
	}
	
	
	/** private constructor since this is a singleton.  */
	private AvatarImageCache() {
		mImages = new HashMap<Long, SoftReference<Bitmap>>();
	}
	
	public void put(ImageTag tag, Bitmap image) {

		// first remove the old one
		mImages.remove(tag.getPlayerId());
		
		// now put the reference
		mImages.put(tag.getPlayerId(), new SoftReference<Bitmap>(image));
	}
	
	/**
	 * Because the bitmap is held softly, this can return null after a garbage collection even
	 * while containsKey still reports the id.
	 */
	public Bitmap getByKey(Long key) {
		return mImages.get(key).get();
	}
	
	public boolean containsKey(Long key) {
		return mImages.containsKey(key);
	}
	
	public int size() {
		return mImages.size();
	}
	
	
	public static void cleanup() {
		if (mImages !=null) {
			try {
				mImages.clear();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		
		_instance = null;
	}
}
