/*
 * Supplies seed bytes for the uncommons.maths random generators from a static byte cache filled
 * with random data downloaded from a remote server. generateSeed serves bytes from cacheOffset
 * onward, advancing the offset past what it hands out, and calls downloadCache whenever the cache
 * runs dry. refreshCache forces a download ahead of time. The cache and its offset are shared by
 * all instances and guarded by cacheLock. They are mirrored into the default SharedPreferences, so
 * a new process can resume from the saved offset through checkDiskCache.
 */
package com.norrato.cribbage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrato.cribbage.CribbageApp;
import com.norrato.cribbage.CryptoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.uncommons.maths.random.SecureRandomSeedGenerator;
import org.uncommons.maths.random.SeedException;
import org.uncommons.maths.random.SeedGenerator;

/**
 * Seed generator that downloads random bytes from a remote server, backed by a cache kept in the preferences. 
 */
public class CribbageSeedGenerator implements SeedGenerator
{
    private final static String userAgent = CribbageSeedGenerator.class.getName() 
    		+ "- CribbagePro Client 2.6.15";
    private final static ReentrantLock cacheLock = new ReentrantLock();
    private static byte[] cache = new byte[CribbageSeedGenerator.CACHE_SIZE];
    /**
     * An offset equal to the cache length means the cache is empty, so the first request either
     * restores from disk or downloads.
     */
    private static int cacheOffset = cache.length;
    /**
     * Cleared after the first disk read attempt or the first save, so preferences are read at most
     * once per process.
     */
    private static boolean diskCacheCheckPending = true;

	/**
	 * Stores the whole cache through CryptoUtil.toHex together with the offset; with a null
	 * context only the pending flag is cleared.
	 */
	private static void saveCacheToDisk(Context context) {
		diskCacheCheckPending = false;
		if (context != null) {
			log("Writing cache to disk at cacheOffset:" + cacheOffset);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("rdo_cache", CryptoUtil.toHex(cache));
			editor.putInt("rdo_cacheOffset", cacheOffset);
			editor.commit();
		}
	}

	/**
	 * @return true if caches were synchronized.
	 */
	public static boolean checkDiskCache(Context context) {
		boolean syncedCaches = false;
		if (diskCacheCheckPending && context != null) {
			log("checkDiskCache: Attempting to read cache from disk...");
			Context appContext = context;
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
			String diskCache = settings.getString("rdo_cache", "");
			if (diskCache.length() > 2) {
				try {
					byte[] temp = CryptoUtil.toByte(diskCache);
					System.arraycopy(temp, 0, cache, 0, CACHE_SIZE);
					// The restored offset is capped at CACHE_SIZE, moved 2 bytes further on, and
					// written straight back. A saved offset of 100 resumes at 102, while a saved
					// offset of 510 becomes 512, which fails the check below and empties the
					// cache.
					cacheOffset = Math.min(settings.getInt("rdo_cacheOffset", 0), CACHE_SIZE) + 2;
					log("Found cache from disk with cacheOffset:" + cacheOffset + " out of total CACHE_SIZE:" + CACHE_SIZE);							
					if (cache.length >= CACHE_SIZE && cacheOffset < CACHE_SIZE) {
						syncedCaches = true;
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("rdo_cacheOffset", cacheOffset);
						editor.commit();
					} else {
						log("Disk cache invalid, clearing.");
						cache = new byte[CACHE_SIZE];
						cacheOffset = cache.length;
						syncedCaches = false;						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			diskCacheCheckPending = false;
		} else {
			log("checkDiskCache: Cache is valid, nothing to do.");						
		}
		return syncedCaches;
	}

	/**
	 * @return cacheOffset
	 */
	public static int getCacheOffset() {
		return cacheOffset;
	}    
	
    @Override
    public byte[] generateSeed(int length) throws SeedException {
    	// With no context the disk cache is neither read nor written, and no download can be made.
    	return generateSeed(null, length);
    }
	
    public void refreshCache(int length, Context context) throws IOException {
        downloadCache(length, true, context);
	}

    /**
     * Downloads random numbers from server (or uses local cache).
     * @param length Number of bytes to be generated.
     * @return A byte array of the requested length.
     */
	public byte[] generateSeed(Context context, int length) throws SeedException {

		// Only the length-byte array from here is kept as the result. The loop below copies cache
		// bytes into it from index 0 until all length bytes come from the cache, or an exception
		// ends the call.
		SecureRandomSeedGenerator defaultPRNG = new SecureRandomSeedGenerator();
		byte[] seed = defaultPRNG.generateSeed(length);

		checkDiskCache(context);
		
        try {
        	cacheLock.lock();
            int bytesRead = 0;
            // With length 32 and cacheOffset 500 in a 512-byte cache, the last 12 bytes are copied
            // first. A download is then made for the remaining 20, and those are copied from the
            // new cache's start.
            while (bytesRead < length) {
            	if (cacheOffset < cache.length) {
            		int availableBytes = Math.min(length - bytesRead, cache.length - cacheOffset);
            		System.arraycopy(cache, cacheOffset, seed, bytesRead, availableBytes);
            		bytesRead += availableBytes;
            		cacheOffset += availableBytes;
            	} else {
                    // This can throw an IOException if the query fails.
            		if (context == null)
            			throw new IOException("No context available to download random data.");
            		downloadCache(length-bytesRead, false, context);
            		// downloadCache returns without error on a non-200 reply, so the offset is
            		// checked here to keep the loop from spinning on an empty cache.
            		if (cacheOffset >= cache.length)
            			throw new IOException("Random cache was not refreshed.");
            	}	
            }
            // Saved only after a fully served request, so the preferences hold the advanced
            // offset.
            saveCacheToDisk(context);
        } catch (IOException e) {
            throw new SeedException("Failed downloading bytes from random source", e);
        } catch (SecurityException e) {
            throw new SeedException("SecurityManager prevented access to random source", e);
        } finally {
        	cacheLock.unlock();
        }
        return seed;
    }
    
    /**
     * Fetches numberOfBytes random bytes as a single text line and converts it with
     * CryptoUtil.toByte into the start of the cache. cacheOffset is reset to 0 only when at least
     * cache.length-1 bytes arrived. When called from generateSeed the caller already holds
     * cacheLock, while refreshCache passes isMainCache true so the lock is taken here.
     */
    private void downloadCache(int requiredBytes, boolean isMainCache, Context context) throws IOException {
    	HttpURLConnection connection = null;
    	try {
        	CribbageApp appContext = (CribbageApp) context.getApplicationContext();
        	if (appContext == null) {
        		return;
        	}
            // Requests at least the current cache length and at most 1024 bytes, so needing 20
            // with a 512-byte cache asks for 512, while needing 2000 asks for 1024.
            int numberOfBytes = Math.min(Math.max(requiredBytes, cache.length), MAX_CACHE_SIZE);
            log("Refreshing main random cache for required bytes:" + requiredBytes + " getting numberOfBytes:" + numberOfBytes);
        	URL url = new URL(uri + "random/get.php"
        			+ "?s=" + numberOfBytes
        			+ "&" + "i" + "=" + appContext.getMyPlayerID()
        			+ "&" + "onlineVersion" + "=" + Integer.toString((appContext.isOnlineVersion() ? 1 : 0))
        			+ "&" + "useCount" + "=" + Integer.toString(appContext.getUseCount())
        			+ "&" + "sdkInt" + "=" + Integer.toString(appContext.getSdkInt())
        			+ "&" + "store" + "=" + "G"
        			+ "&v=" + "2.6.15");
        	
        	connection = (HttpURLConnection) url.openConnection();
        	connection.setRequestProperty("User-Agent", userAgent);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "Keep-Alive"); 
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestMethod("GET");
        	connection.connect();

        	int http_response = connection.getResponseCode();
            if (http_response == 200) {
                String encoding = connection.getContentEncoding();  
                InputStream in;
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {  
                    in = new GZIPInputStream(connection.getInputStream());  
                } else if(encoding != null && encoding.equalsIgnoreCase("deflate")) {  
                    in = new InflaterInputStream(connection.getInputStream(), new Inflater(true));  
                } else {  
                    in = connection.getInputStream();  
                }
        		if (isMainCache) {
        			// The lock is taken only after a 200 reply, just before the shared cache is
        			// replaced or written.
        			cacheLock.lock();
        		}
            	// A size change allocates a new cache marked empty until the read below succeeds.
            	if (numberOfBytes != cache.length) {
            		cache = new byte[numberOfBytes];
            		cacheOffset = numberOfBytes;
            	}
            	BufferedReader reader = new BufferedReader(new InputStreamReader(in), HTTP_CHUNK_SIZE);
                try {
                    byte[] temp = CryptoUtil.toByte(reader.readLine());
                    System.arraycopy(temp, 0, cache, 0, temp.length);
                    // A reply one byte short of the cache length is still accepted; anything
                    // shorter throws, leaving cacheOffset as it was.
                    if (temp.length < (cache.length-1)) {
                    	throw new IOException("Insufficient data received.");
                    } else {
                    	cacheOffset = 0;
                    	log("refreshCache: Completed, new random cache ready!");
                    }
                } finally {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        /* do nothing */
                    }
                }
        	} else {
        		// A non-200 reply returns normally with the cache unchanged, and generateSeed then
        		// fails with a SeedException.
        		log("refreshCache: Unable to fetch new data with response code:" + http_response);
        	}
    	} finally {
    		// The unlock sits in its own try because on paths that never reached the lock, such as
    		// a non-200 reply, ReentrantLock.unlock throws IllegalMonitorStateException.
    		if (isMainCache) {
    			try {cacheLock.unlock();} catch (Exception e) {}
    		}
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {e.printStackTrace();}
            }
        }
    }

    @Override
    public String toString() {
         // Identifies the generator by its server base address.
         return uri;
    }

	private static void log(String message)
    {
        if (LOG_ENABLED)
        {
            Log.d("CribbagePro_Random", message);
        }
    }
    // Key constants.
    private static final String uri = "https://www.cardserver.example/";
    /**
     * Upper bound for one download and hence for the cache length.
     */
    private static final int MAX_CACHE_SIZE = 1024;
    /**
     * Initial cache length, and the number of bytes copied back from the disk copy and checked
     * against its offset.
     */
    private static final int CACHE_SIZE = 512;
    private static final int HTTP_CHUNK_SIZE = 8192;

    public static int getCacheSize() {
    	return CACHE_SIZE;
    }
    /**
     * True if seed refreshes should be logged.
     */
    private static final boolean LOG_ENABLED = true;
}
