/*
 * Downloads a player's avatar PNG from the card server by id and decodes it into a Bitmap. It
 * returns null whenever the request, the read or the decode fails. A new HTTP client is made on
 * each call, the response body is buffered fully in memory before decoding, and the content stream
 * is closed on every path.
 */
package com.norrato.cribbage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AvatarImageLoader {
	
	private static final String TAG = AvatarImageLoader.class.getSimpleName();
	private static final String URL = "http://www.cardserver.example/avatars/";
	private static final String PNG = ".png";

	/**
	 * For example, player 42 is fetched from the avatars path as "42.png". BitmapFactory returns
	 * null for data it cannot decode. An out-of-memory error is caught and logged, a garbage
	 * collection is requested, and null is returned.
	 */
	public Bitmap loadAvatarBitmap(long playerId) {
		Bitmap toRet = null;
		InputStream in = null;
		try {
			Log.d(TAG, "Getting avatar from network for:"+playerId);
			HttpGet httpRequest = new HttpGet( (new URL(URL+playerId+PNG)).toURI() );
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = (HttpResponse) httpclient.execute(httpRequest);
			
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
			in = bufferedEntity.getContent();
			if (in != null){
				toRet = BitmapFactory.decodeStream(in);
			} else {
				Log.e(TAG, "Image stream is null for avatar:" + playerId);
			}
		} catch (OutOfMemoryError err) {
			Log.e(TAG, "Could not load avatar: " + playerId, err);
			System.gc();
		} catch (IOException e){
			Log.e(TAG, "Could not load avatar: " + playerId, e);
		} catch (URISyntaxException e) {
			Log.e(TAG, "Could not load avatar: " + playerId, e);
		} finally {
			if (in != null) {
				closeStream(in);
			}
			
		}

		return toRet;
	}
	
	
	/**
	 * Close failures are logged and swallowed, so they never replace the method's result.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e(TAG, "Could not close stream", e);
			}
		}
	}
}
