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
 * Random number generator which uses remote web site seed data to initialize
 * random data generation. This will seed randomness from any value returned by the web site.
 *
 */
public class RemoteSeedGenerator implements SeedGenerator {

    /**
     * HTTP User-Agent used when making requests for random data.
     */
    private static final String USER_AGENT = RemoteSeedGenerator.class.getName() + "- CribbagePro Client 2.7.18";

    /**
     * Lock used to synchronize access to the cache. This is needed
     * in case we generate a seed from more than one thread at once,
     * resulting in simultaneous writes to the array.
     */
    private static final ReentrantLock cacheLock = new ReentrantLock();

    /**
     * Default cache size in bytes
     */
    private static final int MTU = 512;

    /**
     * Bytes downloaded from the remote server are buffered locally to avoid the
     * overhead of making a connection every time a seed is required.
     */
    private static byte cache[] = new byte[MTU];

    /**
     * Index of the next unused bytes in the cache buffer.  When
     * this value equals the cache buffer length, the cache must be
     * refreshed before we can fulfil another request.
     */
    private static int cacheOffset = cache.length; 

    /**
     * This is true until the disk cache has been checked or saved once. After that, the disk copy
     * is never read again in this process.
     */
    private static boolean diskCachePending = true;

    private static void log(String message){
        Log.d("CribbagePro_Random",message);
    }



    /**
     * obtainLock is false when generateSeed calls in, because it already holds cacheLock. The lock
     * is taken only on the 200 path, so the unlock in finally can throw
     * IllegalMonitorStateException, which is swallowed.
     */
    private void downloadBytes(final int bytesRequired,final boolean obtainLock,final Context context) throws IOException{
        HttpURLConnection connection = null;
        try {
            final CribbageApp app = (CribbageApp)context.getApplicationContext();
            if(app == null) return;
            // Download between the cache size and 1K bytes each time
            int numberOfBytes = Math.min(Math.max(bytesRequired,cache.length),1024);


            log("Refreshing main random cache for required bytes:"+bytesRequired+" getting numberOfBytes:"+numberOfBytes);
            String webPage = new StringBuilder()
            .append("https://www.card-server.example/random/get.php?s=")
            .append(numberOfBytes)
            .append("&")
            .append("i=")
            .append(app.getMyPlayerID())
            .append("&")
            .append("onlineVersion=")
            .append(Integer.toString(app.isOnlineVersion() ? 1 : 0))
            .append("&")
            .append("useCount=")
            .append(Integer.toString(app.getUseCount()))
            .append("&")
            .append("sdkInt=")
            .append(Integer.toString(app.getSdkInt()))
            .append("&")
            .append("store=")
            .append("G")
            .append("&")
            .append("v=")
            .append("2.7.18")
            .toString();

            connection = (HttpURLConnection)new URL(webPage).openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Request gzip or deflate response encoding, server will reply accordingly
            //
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestMethod("GET");
            connection.connect();

            final int status1 = connection.getResponseCode();
            if (status1 == HttpURLConnection.HTTP_OK) {
                // Determine how to read the data based on what type of encoding the server used
                //
                InputStream inputStream = null;
                String contentEncoding = connection.getContentEncoding();
              if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")){
                  inputStream = new GZIPInputStream(connection.getInputStream());
            }else if(contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")){
                inputStream = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
            }else{
                inputStream = connection.getInputStream();
            }

            // Lock the cache to initialize
            if(obtainLock) cacheLock.lock();

            // If we've requested a different number of bytes than the
            // cache size was last set to reinitialize
            // No need to call it on the first downloadBytes, but protect against
            // future bulk requests in excess of a single MTU here
            if(numberOfBytes != cache.length){
                // Resizing throws away any unread bytes. Setting the offset to the length marks
                // the cache empty until the copy below succeeds.
                cache = new byte[numberOfBytes];
                cacheOffset = numberOfBytes;
            }

            // Read the next batch of random bytes from the server.
            BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream),8192);
            try{
                // Only the first line of the response body is used.
                byte[] tmp = CryptoUtil.toByte(bReader.readLine());

                // Check if we received enough bytes
                System.arraycopy(tmp, 0, cache, 0, tmp.length);
                // One byte short is accepted: a 512-byte cache takes 511 bytes and keeps its old
                // last byte. On a throw, cacheOffset stays at the length, so the cache still reads
                // as empty.
                if(tmp.length < cache.length - 1) 
                    throw new IOException("Insufficient data received.");

                // Mark the cache as ready
                cacheOffset = 0;

                log("refreshCache: Completed, new random cache ready!");
            }finally{
                // Close the buffered reader
                try{bReader.close();}catch(Exception ee){}
            }
        }else{
            log("refreshCache: Unable to fetch new data with response code:"+status1);
        }

    }finally{
        if(obtainLock){
            try{cacheLock.unlock();}catch(Exception ee){}
        }
        if(connection != null){
            try {
                connection.disconnect();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}


/**
 * This also clears diskCachePending, so a later checkDiskCache cannot overwrite the live cache
 * with older disk data. generateSeed calls it while holding cacheLock.
 */
private static void saveCacheToDisk(final Context context){
    diskCachePending = false;

    if(context != null){
        log("Writing cache to disk at cacheOffset:"+cacheOffset);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // The whole buffer is stored, including bytes already used. The offset saved next tells a
        // restore where unused data starts.
        editor.putString("rdo_cache", CryptoUtil.toHex(cache));
        editor.putInt("rdo_cacheOffset", cacheOffset);
        editor.commit();
    }



}

/**
 * Returns true only when a cache from disk was restored and is in use.
 */
public static boolean checkDiskCache(final Context context){
    if(diskCachePending == false || context == null) {
        log("checkDiskCache: Cache is valid, nothing to do.");
        return false;// Cache is valid, nothing to do
    }else{
        log("checkDiskCache: Attempting to read cache from disk...");
    }

    // If we got here our main cache is in empty state
    // try to load an existing cache and use it

    boolean foundCache = false;

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    String tmpString = sp.getString("rdo_cache", "");

    if(tmpString.length() > 2){
        try {
            byte[] tmp = CryptoUtil.toByte(tmpString);
            // Exactly MTU bytes are copied. A stored value that decodes to fewer bytes throws, is
            // caught, and leaves the cache untouched.
            System.arraycopy(tmp, 0, cache, 0, MTU);

            int tmpOffset = sp.getInt("rdo_cacheOffset", 0);
            tmpOffset = Math.min(tmpOffset, MTU);
            // For example, a stored offset of 100 resumes at 102, and a stored 510 becomes 512,
            // which the check below treats as used up.
            cacheOffset = tmpOffset + 2;// Advance two bytes since the disk cache may have been used to create more than one seed and we don't know

            log("Found cache from disk with cacheOffset:"+cacheOffset+" out of total CACHE_SIZE:"+MTU);
            if(cache.length < MTU || cacheOffset >= MTU){
                // Cache appears to be invalid, kill it
                log("Disk cache invalid, clearing.");
                cache = new byte[MTU];
                cacheOffset = cache.length;
            }else{
                foundCache = true;

                // Write the new cache offset to disk
                SharedPreferences.Editor editor = sp.edit();
                // The advanced offset is saved now, so a restart before the next save skips these
                // bytes again.
                editor.putInt("rdo_cacheOffset", cacheOffset);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // This is cleared even when loading failed, so disk is tried only once.
    diskCachePending = false;
    return foundCache;

}


/**
 * Get the approximate cache offset so its data can be saved for restoring between sessions
 */
public static int getCacheOffset() {
    // This is read without cacheLock, so the value may be stale.
    return cacheOffset;
}


/**
 * Generates a random seed from random data downloaded from the remote server.
 * @param seedLength The number of random bytes to generate.
 * @return A byte array containing the requested number of bytes.
 * @throws SeedException if data is unable to be generated
 */
@Override
public byte[] generateSeed(int seedLength) throws SeedException{
    // With a null context the disk cache is skipped, and a download cannot be made. This only
    // succeeds while the in-memory cache holds enough unused bytes.
    return generateSeed(null,seedLength);
}

/**
 * Called outside generateSeed, so downloadBytes takes cacheLock itself.
 */
public void refreshCache(final int seedLength,final Context context) throws IOException{
    downloadBytes(seedLength,true,context);
}

/**
 * Each output byte is a local SecureRandom byte XORed with one cache byte. Each cache byte is used
 * once, because the offset only moves forward.
 */
public byte[] generateSeed(final Context context,int bytesRequired) throws SeedException{
    byte[] seed;

    int bytesWritten = 0;// doesn't count bytes from the shared seed

    // Fill the seed from the local seed generator first
    SeedGenerator sharedGenerator = new SecureRandomSeedGenerator();
    seed = sharedGenerator.generateSeed(bytesRequired);

    try {
        cacheLock.lock();

        // Called to load the next item from disk cache into main cache, if needed
        checkDiskCache(context);

        while (bytesWritten < bytesRequired) {
            if (cacheOffset < cache.length) {
                // Mix bytes from the random cache into the seed array.
                int bytesToCopy = Math.min(bytesRequired - bytesWritten,
                        cache.length - cacheOffset);
                for (int i = 0; i < bytesToCopy; i++) {
                    // For example, with 32 bytes required, cacheOffset 500 and a 512-byte cache:
                    // the first pass mixes 12 bytes, a download follows, and the second pass mixes
                    // 20 bytes from offset 0.
                    seed[bytesWritten + i] ^= cache[cacheOffset + i];
                }
                bytesWritten += bytesToCopy;
                cacheOffset += bytesToCopy;
            } else    {
                // Only the remaining count is passed, and downloadBytes rounds it up to at least
                // the current cache length.
                if (context == null)
                    throw new IOException("No context available to download random data.");
                downloadBytes(bytesRequired - bytesWritten,false,context);
                if (cacheOffset >= cache.length)
                    throw new IOException("Random cache was not refreshed.");
            }
        }

        // The offset is saved after every seed, so a restored cache does not hand out the same
        // bytes twice.
        saveCacheToDisk(context);

    }catch (IOException e) {
        throw new SeedException("Failed downloading bytes from random source", e);
    }catch (SecurityException ex){
        throw new SeedException("SecurityManager prevented access to random source", ex);
    }finally{
        cacheLock.unlock();
    }

    return seed;

}

/**
 * Cache size in bytes
 */
public static int getCacheSize() {
    // This reports MTU, not the live cache length, which can be 1024 after a bulk download.
    return MTU;
}



@Override
public String toString(){
    return "https://www.card-server.example/";
}

}
