/*
 * Downloads an image from a fixed host and decodes it into a Bitmap, returning null on any
 * failure. One OkHttpClient is built lazily on the first call and reused by later calls. It has a
 * 2 MB disk cache in a "promos" folder under the app cache directory and 30-second read and
 * connect timeouts. The request runs synchronously, so the call blocks its thread until the
 * download and decode finish.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BitmapLoader {

	
	private static final String TAG = "c0";
	
	private static OkHttpClient httpClient = null;
	
	public static Bitmap loadBitmapFromURL(Context context, String imageURL) {
	
		String baseURL = "https://www.cardserver.example";
		
		// A string literal is interned, so every call locks the same object and only one thread
		// can build the shared client.
		synchronized(baseURL) {
			if(httpClient == null) {
				try {
					// Set up cache directory
					File httpCacheDir = new File(context.getCacheDir(), "promos");
					// Set up cache size in bytes
					long cacheSize = 2 * 1024 * 1024; // 2 MB
					// Create OkHttp Cache from dir and size
					Cache cache = new Cache(httpCacheDir, cacheSize);
					httpClient = new OkHttpClient.Builder().cache(cache).readTimeout(30L, TimeUnit.SECONDS).connectTimeout(30L, TimeUnit.SECONDS).build();
				}
				catch(Exception e) {
					Log.d(TAG, "Unable to set OkHttpClient cache", e);
				}
			}
		}
		
		// If building the client failed, it stays null, so the method skips the request and
		// returns null.
		if (httpClient != null && httpClient != null){
			
			
			Bitmap bitmap = null;
            Response response = null;
            
            try {
            	// imageURL is appended as-is to the fixed host.
            	Request request = new Request.Builder().url(baseURL + imageURL).build();
				response = httpClient.newCall(request).execute();

                if(response != null){
		             if(response.isSuccessful()) {
				    	 InputStream inStream = response.body().byteStream();
				         bitmap = BitmapFactory.decodeStream(inStream);
				         return bitmap;
			    	}
		        }
			    	
			    // Reached only when the response is not successful.
			    Log.e(TAG, "Image stream is null for Image:" + imageURL);
			}
		    catch(OutOfMemoryError e) {
		    	Log.e(TAG, "Could not load Image: " + imageURL, e);
		    	// An image too large to decode is logged and dropped, and the method returns null
		    	// instead of crashing.
		    	System.gc();
		    }
		    catch(Exception e){
		    	Log.e(TAG, "Could not load Image: " + imageURL, e);
		    }
		    finally {
		    	// This runs after the early return too, so the response body is always closed.
		    	if(response != null) {
		    		response.body().close();
		    	}
		    }
		}
		
		return null;
	}
}
