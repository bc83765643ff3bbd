/*
 * Serves seed bytes from a static cache that is filled by asking random.org for byte values
 * written as hex lines. The cache array, its read offset and the lock are static, so every
 * instance shares them, and the lock guards their use. generateSeed takes the lock, loads the
 * cache saved in default SharedPreferences once per process, copies unread bytes and downloads
 * more when the cache runs out. It then saves the cache and offset back. Because the offset moves
 * past bytes already used and is saved, later calls and later runs pick up after those bytes.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.uncommons.maths.random.SeedException;
import org.uncommons.maths.random.SeedGenerator;

public class CribRandomDotOrgSeedGenerator implements SeedGenerator {
    private static final String BASE_URL = "https://www.random.org/integers/?num=";
    /**
     * Asks for values from 0 to 255, one per line in base 16 as plain text, and the parser below
     * reads them that way.
     */
    private static final String EXTENDED_URL = "&min=0&max=255&col=1&base=16&format=plain&rnd=new";
    /**
     * Upper limit on the bytes in one request; CACHE_SIZE is the starting cache size and the size
     * read back from disk.
     */
    private static final int MAX_REQUEST_SIZE = 10000;
    private static final int CACHE_SIZE = 512;
    private static final String USER_AGENT = CribRandomDotOrgSeedGenerator.class.getName() + " - Client - email:support@game.example";
    private static final String RDO_CACHE = "rdo_cache";
    private static final String RDO_CACHE_OFFSET = "rdo_cacheOffset";

    private static final Lock cacheLock = new ReentrantLock();
    private static byte[] cache = new byte[CACHE_SIZE];
    /**
     * An offset equal to the cache length means no unread bytes, so the first use downloads unless
     * a disk cache loads.
     */
    private static int cacheOffset = cache.length;
    /**
     * Cleared by the first checkDiskCache call that has a context, or by any save, after which
     * preferences are not read again.
     */
    private static boolean cacheIsEmpty = true;

    /**
     * Does no locking itself; generateSeed calls it while holding the lock. Returns true only when
     * the stored hex string is longer than 2 characters and the stored offset decodes below
     * CACHE_SIZE.
     */
    public static boolean checkDiskCache(Context cxt) {
        boolean r = false;

        // only read once, while the static cache is still empty
        if (cacheIsEmpty && cxt != null) {
            log("Attempting to read cache from disk...");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cxt);
            String tc = sharedPref.getString(RDO_CACHE, "");
            if (tc.length() > 2) {
                log("Found cache from disk.");
                byte temp[] = CryptoUtil.toByte(tc);
                // Copies exactly CACHE_SIZE bytes from the decoded string into the current cache
                // array.
                System.arraycopy(temp, 0, cache, 0, CACHE_SIZE);

                cacheOffset = sharedPref.getInt(RDO_CACHE_OFFSET, 0);
                // Example: a stored offset of 600 is clamped to 512, fails the check below and
                // clears the cache.
                cacheOffset = Math.min(cacheOffset, CACHE_SIZE);

                if (cache.length >= CACHE_SIZE && cacheOffset < CACHE_SIZE) {
                    r = true;
                } else {
                    //not valid
                    log("Disk cache invalid, clearing.");
                    cache = new byte[CACHE_SIZE];
                    cacheOffset = cache.length;
                    r = false;
                }
            }
            // Set even when nothing was stored, so later calls skip the preference read.
            cacheIsEmpty = false;
        }

        return r;
    }

    /**
     * Writes the whole current cache as hex along with the offset. commit writes synchronously
     * before returning.
     */
    private static void saveDiskCache(Context cxt) {
        cacheIsEmpty = false;
        if (cxt != null) {
            log("Writing cache to disk.");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cxt);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(RDO_CACHE, CryptoUtil.toHex(cache));
            editor.putInt(RDO_CACHE_OFFSET, cacheOffset);
            editor.commit();
        }
    }
    // don't access this from UI thread or it may block
    @Override
    public byte[] generateSeed(int length) throws SeedException {
        return generateSeed(null, length);
    }

    /**
     * Example with length 20 and offset 500 in a 512-byte cache: 12 bytes are copied, the cache
     * then refreshes for the 8 still needed, which requests 512, and 8 more are copied, leaving
     * the offset at 8. A null context skips both loading and saving. IO and security errors come
     * back as SeedException, and the lock is always released.
     */
    public byte[] generateSeed(Context cxt, int length) throws SeedException {
        byte[] seedData = new byte[length];
        int count = 0;
        try {
            // Wait to acquire the lock on the cache
            cacheLock.lock();
            checkDiskCache(cxt);
            while (count < length) {
                if (cacheOffset < cache.length) {
                    int numberOfBytes = Math.min(length - count, cache.length - cacheOffset);
                    System.arraycopy(cache, cacheOffset, seedData, count, numberOfBytes);
                    count += numberOfBytes;
                    cacheOffset += numberOfBytes;

                } else {
                    // Passes false because this thread already holds the lock.
                    refreshCache(length - count, false);
                }
            }
            saveDiskCache(cxt);
        } catch (IOException ex) {
            throw new SeedException("Failed downloading bytes from " + toString(), ex);
        } catch (SecurityException ex) {
            throw new SeedException("SecurityManager prevented access to " + toString(), ex);
        } finally {
            cacheLock.unlock(); // Must never forget to unlock.
        }
        return seedData;
    }

    /**
     * Public entry point that takes the lock itself.
     */
    public void refreshCache(int requiredBytes) throws IOException {
        refreshCache(requiredBytes, true);
    }

    private void refreshCache(int requiredBytes, boolean getLock) throws IOException {
        HttpURLConnection connection = null;
        try {
            if (getLock) {
                cacheLock.lock();
            }
            // The size is never below the current cache length and never above 10000. Examples:
            // 3000 needed with a 512-byte cache requests 3000, and 20000 needed requests 10000. So
            // the cache can grow but does not shrink.
            int numberOfBytes = Math.min(Math.max(requiredBytes, cache.length), MAX_REQUEST_SIZE);

            // Reallocate cache only if it has changed size.
            if (numberOfBytes != cache.length) {
                // The offset sits at the end until the download fully succeeds, so a failed fetch
                // leaves no unread bytes.
                cache = new byte[numberOfBytes];
                cacheOffset = cache.length;
            }

            log("Refreshing main random.org cache for required bytes:" + requiredBytes + " getting numberOfBytes:" + numberOfBytes);
            URL url = new URL(BASE_URL + numberOfBytes + EXTENDED_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Because compressed replies are allowed here, the body is unpacked below according to
            // Content-Encoding.
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

            // run the commands
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected response code: " + connection.getResponseCode());
            } else {

                /* Check to see if the server returned a compressed stream */
                InputStream resultingInputStream = null;
                final String encoding = connection.getContentEncoding();
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    resultingInputStream = new GZIPInputStream(connection.getInputStream());
                } else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
                    // Inflater(true) reads raw deflate data with no zlib header.
                    resultingInputStream =
                            new InflaterInputStream(connection.getInputStream(), new Inflater(true));
                } else {
                    resultingInputStream = connection.getInputStream();
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(resultingInputStream), 8192);

                try {
                    int index = -1;
                    String line = reader.readLine();

                    // one hex byte per line, stored in the order received
                    while (line != null) {
                        // Example: the line "ff" parses to 255, which is stored as the byte -1.
                        cache[++index] = (byte) Integer.parseInt(line, 16);
                        line = reader.readLine();
                    }

                    /*
                     * Detect truncated responses and error out when not enough data has been received.
                     */
                    if (index < cache.length - 1) {
                        throw new IOException("Insufficient data received.");
                    } else {
                        // Offset 0 marks the whole new cache as unread.
                        cacheOffset = 0;
                    }
                } finally {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }

            }
        } finally {
            // Unlocks only when this call took the lock.
            if (getLock) {
                cacheLock.unlock();
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    @Override
    public String toString() {
        // Used as the source name in the SeedException messages.
        return "https://www.random.org";
    }
    private static void log(String msg) {
        Log.d("CribbagePro_CribRandomDotOrgSeedGenerator", msg);
    }
    /**
     * Returns the fixed starting size, which can differ from the live cache length after a larger
     * refresh.
     */
    public static int getCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Reads the shared offset without taking the lock.
     */
    public static int getCacheOffset() {
        return cacheOffset;
    }

}
