package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceActivity;

/**
 * The settings screen.
 */
public class Preferences extends PreferenceActivity {

	/** Decodes a drawable scaled down by a power of two to at least the given size. */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int inSampleSize = 1;
		while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static Bitmap getImageFromFilePath(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static void showPasswordDialog(Preferences preferences, String title, String message, DialogInterface.OnClickListener listener) {
	}

	public static void deleteAccount(Preferences preferences, long playerId, String password) {
	}

	public void resetStatistics(long playerId, String password) {
	}
}
