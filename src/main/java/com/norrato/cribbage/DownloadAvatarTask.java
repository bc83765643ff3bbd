/*
 * Loads a player's avatar bitmap off the UI thread, then on the UI thread stores it in the shared
 * avatar cache. It shows the bitmap only if the view still carries the same tag object it had when
 * the task started.
 */
package com.norrato.cribbage;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

public class DownloadAvatarTask extends AsyncTask<Object, Integer, Bitmap> {
    private ImageView imageView;
    private ImageTag imageTag;
    public  long playerId;
    private static final String TAG = DownloadAvatarTask.class.getSimpleName();
    @Override
    public Bitmap doInBackground(Object... params) {
        // Expects params[0] to be the target ImageView and params[1] to be a boxed Long player id.
        imageView= (ImageView) params[0];
        playerId= (Long) params[1];
        imageTag= (ImageTag) imageView.getTag();

        Log.d(TAG, "+++++++++++++++++ doInBackground :" + playerId + " for :" + imageView.getTag()); 
        return new AvatarImageLoader().loadAvatarBitmap(playerId);
    }
    @Override
    public void onPostExecute(Bitmap result){
        Log.d(TAG, "+++++++++++++++++ DONE onPostExecute :" + playerId + " for :" + imageView.getTag() + "\n Saving to cache....");
        // The bitmap is cached under the tag the view held when the download started.
        AvatarImageCache.getInstance().put(imageTag, result);
        // Compares by reference, so a view that has been given a new tag since the task started
        // keeps its current image.
        if (imageView.getTag() == imageTag) {
            imageView.setImageBitmap(result);
        }
    }
}
