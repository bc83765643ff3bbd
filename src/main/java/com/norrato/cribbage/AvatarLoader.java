/*
 * Downloads player avatar images over HTTP and decodes them into Bitmaps. Every caller shares one
 * lazily built OkHttp client with a 10 MB disk cache in an "avatars" folder under the app's cache
 * directory. getAvatarURL builds each request URL from a base query string plus a size flag and an
 * optional no-cache flag, and loadAvatarBitmap requests that URL, emptying the whole cache first
 * when a refresh is asked for. Any failure is logged and yields null rather than an exception.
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

public class AvatarLoader {

    private static OkHttpClient httpClient;
    private final static String TAG = "g";

    /**
     * Short form for the small image with no no-cache flag; for example, id 42 gives the prefix
     * followed by "42&f=1".
     */
    public static String getAvatarURL(long avatarId){
        return getAvatarURL(avatarId, false, false);
    }

    public static Bitmap loadAvatarBitmap(Context context, long playerId, boolean imageRefresh, boolean largeImage) {

        // Locks on the shared prefix constant so that concurrent first calls build only one
        // client. If building throws, the field stays null and the next call tries again.
        synchronized (AVATAR_PREFIX){
            if (httpClient == null) {
                try {
                    File cacheDirectory = new File(context.getCacheDir(), "avatars");
                    Cache cache = new Cache(cacheDirectory, 10 * 1024 * 1024); // 10 MB
                    httpClient = new OkHttpClient.Builder().cache(cache)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
                catch(Exception ex){
                    Log.d(TAG, "Unable to set OkHttpClient cache", ex);
                }
            }
        }

        // The client is null here only when building it threw.
        if (httpClient != null){

            Bitmap bitmap = null;
            Response response = null;

            try{
                String requestURL = getAvatarURL(playerId, imageRefresh, largeImage);

                if (imageRefresh) {
                    // A refresh empties the entire disk cache, not just this player's entry, so
                    // every avatar is downloaded again afterwards.
                    httpClient.cache().evictAll();
                }

                Log.d(TAG, "Image loaded request URL:" + requestURL);

                Request request = new Request.Builder()
                        .url(requestURL)
                        .build();

                response = httpClient.newCall(request).execute();
                // A non-2xx response falls through to the log line below and the method returns
                // null.
                if (response != null && response.isSuccessful()) {
                    Log.d(TAG, "Image loaded for avatar:" + playerId + " cacheControl:"+ response.cacheControl());
                    InputStream is = response.body().byteStream();
                    // decodeStream returns null for bytes it cannot decode, so a successful
                    // response can still give a null bitmap.
                    bitmap = BitmapFactory.decodeStream(is);
                    return bitmap;
                }

                Log.d(TAG, "Image stream is null for avatar:" + playerId);
            }
            catch(OutOfMemoryError memErr) {
                Log.d(TAG, "Could not load avatar: " + playerId, memErr);
                // An out-of-memory error while decoding a large image is caught and logged, and a
                // collection is requested before the method returns null.
                System.gc();
            }
            catch(Exception ex){
                Log.d(TAG, "Could not load avatar: " + playerId, ex);
            }
            finally {
                // This also runs after the early return above, once decoding has consumed the
                // stream, and it releases the response.
                if (response != null) response.body().close();
            }
        }
        else{
            Log.d(TAG, "Could not load avatar: " + playerId + " MISSING HTTP CLIENT!");
        }

        return null;
    }

    public static String getAvatarURL(long playerId, boolean nocache, boolean largeImage){
        // Example: (42, true, true) gives the prefix followed by "42&f=2&c=1".
        return AVATAR_PREFIX + playerId + (largeImage ? LARGE_SUFFIX : SMALL_SUFFIX) + (nocache ? NOCACHE_SUFFIX : EMPTY);
    }

    private final static String EMPTY = "";
    private final static String AVATAR_PREFIX = "https://www.cardgames.example/avatar.php?i=";
    private final static String SMALL_SUFFIX = "&f=1";
    private final static String LARGE_SUFFIX = "&f=2";
    private final static String NOCACHE_SUFFIX = "&c=1";
}
