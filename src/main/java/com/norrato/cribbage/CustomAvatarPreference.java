/*
 * Preference row that shows a player's avatar and stores one string under its key. For most keys
 * the string is a picture path or file name; for the key customized_customavatar_preference it is
 * an avatar id. Every constructor calls init, and onSetInitialValue loads the stored string into
 * avatarPath. onBindView finds the views and draws the image through loadImageFromPath. The
 * setters update the view when it is bound and persist the new string, and setCustomEnabled
 * switches the image and summary on or off.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.ui.AvatarImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class CustomAvatarPreference extends Preference {

	/**
	 * Carries avatarPath through a state save when the preference is not persistent; the string is
	 * written and read after the parent's data, in the same order.
	 */
	private static class SavedState extends BaseSavedState {
		String avatarPath;

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		public SavedState(Parcel source) {
			super(source);
			avatarPath = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flages) {
			super.writeToParcel(dest, flages);
			dest.writeString(avatarPath);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}
	}

	/**
	 * loadImageFromPath, onRestoreInstanceState, onSetInitialValue and setAvatarImage replace a
	 * null here with an empty string.
	 */
	protected String avatarPath = "";
	/**
	 * Set only in onBindView, so it is null until the row is bound; the setters check for that
	 * before using it.
	 */
	protected AvatarImage avatarImage;
	protected TextView summaryView;
	protected TextView titleView;
	/**
	 * Kept so that a setCustomEnabled call made before binding is applied once onBindView has the
	 * views.
	 */
	private boolean customEnabled;

	public CustomAvatarPreference(Context context) {
		super(context);
		init();
	}

	public CustomAvatarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomAvatarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Needs avatarImage, so it must run after onBindView. For the custom key, the stored string
	 * goes through CryptoUtil.toByte and is shown as an Avatar, with every placeholder image set
	 * transparent. For other keys a bitmap is loaded, and the image is cleared if loading fails.
	 */
	private void loadImageFromPath() {

		Log.d("CribbagePro_Pref", "loadImageFromPath - Loading custom avatar image from:" + this.avatarPath);

		if (this.avatarPath == null) {
			this.avatarPath = "";
		}

		if ("customized_customavatar_preference".equals(this.getKey())) {
			this.avatarImage.setImageResource(android.R.color.transparent);
			this.avatarImage.setDefaultImageResId(android.R.color.transparent);
			this.avatarImage.setErrorImageResId(android.R.color.transparent);
			this.avatarImage.setLocalImageBitmap(null);
			byte[] id = CryptoUtil.toByte(this.avatarPath);
			this.avatarImage.setAvatar(new Avatar(id));
		} else {
			Bitmap bitmap = null;
			// avatarImage.png, in any letter case, is read from the app's private files; any other
			// string, including an empty one, is treated as a path.
			if ("avatarImage.png".equalsIgnoreCase(this.avatarPath)) {
				bitmap = getImageUsingFileStream(this.getContext(), this.avatarPath);
			} else {
				bitmap = Preferences.getImageFromFilePath(this.avatarPath);
			}
			if (bitmap != null) {
				Log.d("CribbagePro_Pref", "Rendering custom avatar image.");
				this.avatarImage.setAvatar(null);
				this.avatarImage.setLocalImageBitmap(bitmap);
			} else {
				Log.d("CribbagePro_Pref", "loadImageFromPath - Unable to load image.");
				this.avatarImage.setAvatar(null);
				this.avatarImage.setLocalImageBitmap(null);
			}
		}
	}

	/**
	 * Resolves fname in the app's private files directory and decodes it. Returns null for a null
	 * name or one shorter than two characters, a missing, unreadable or non-regular file, a failed
	 * decode, or a thrown exception.
	 */
	public static Bitmap getImageUsingFileStream(Context context, String fname) {

		Bitmap bitmap = null;

		Log.d("CribbagePro_Pref", "Loading custom avatar image.");
		BufferedInputStream buf = null;
		FileInputStream fis = null;

		if (fname != null && fname.length() > 1) {
			File file = context.getFileStreamPath(fname);
			if (file != null && file.exists() && file.canRead() && file.isFile()) {

				try {
					Log.d("CribbagePro_Pref", "Decoding custom avatar image.");
					fis = new FileInputStream(file);
					buf = new BufferedInputStream(fis, 1070);
					bitmap = BitmapFactory.decodeStream(buf);
					if (null == bitmap) {
						Log.d("CribbagePro_Pref", "getImageUsingFileStream - Unable to load image.");
					}

				} catch (Exception e) {
					e.printStackTrace();

				} finally {
					if (buf != null) {
						try {
							buf.close();
						} catch (Exception ex) {
							// ignore close failure
						}
					}
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception ex) {
							// ignore close failure
						}
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * Returns null when nothing has been stored under the key yet.
	 */
	protected String getValue() {
		String rval;
		rval = this.getPersistedString(null);
		return rval;
	}

	protected void init() {
		this.setLayoutResource(R.layout.customavatar);

		this.setPersistent(true);
		this.setEnabled(true);
		this.setSelectable(true);

		this.customEnabled = true;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		titleView = (TextView) view.findViewById(R.id.titleText);
		titleView.setText(this.getTitle());
		summaryView = (TextView) view.findViewById(R.id.summaryText);
		summaryView.setText(this.getSummary());

		@SuppressWarnings("unused")
		CribbageApp app = (CribbageApp) this.getContext().getApplicationContext();

		this.avatarImage = (AvatarImage) view.findViewById(R.id.avatarImage);
		this.loadImageFromPath();
		this.setCustomEnabled(this.customEnabled);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		Object rval = null;
		try {
			rval = a.getString(index);
		} catch (ClassCastException ex) {
			// expected.
		}

		return rval;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState carries a path; any other state goes straight to the
		// superclass.
		if (!state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		Log.d("CribbagePro_Pref", "Loading instance state.");
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		this.avatarPath = myState.avatarPath;

		if (this.avatarPath == null) {
			this.avatarPath = "";
		}

		this.loadImageFromPath();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable rval;
		Parcelable superState = super.onSaveInstanceState();
		// init makes the preference persistent, so normally the parent state is returned unchanged
		// and the path comes back from storage.
		if (this.isPersistent()) {
			// No need to save instance state since it's persistent.
			rval = superState;
		} else {
			SavedState myState = new SavedState(superState);
			myState.avatarPath = this.avatarPath;
			rval = myState;
		}
		return rval;
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		Log.d("CribbagePro_Pref", "Setting initial value.");
		// On restore, a stored value of another type throws ClassCastException and leaves the path
		// empty. Otherwise the XML default, or an empty string if the default is not a String,
		// becomes the path and is written to storage at once.
		if (restore) {
			try {
				Log.d("CribbagePro_Pref", "Reading initial value.");
				this.avatarPath = this.getPersistedString((String) defaultValue);
			} catch (ClassCastException ex) {
				Log.d("CribbagePro_Pref", "ERROR Reading initial value.");
				this.avatarPath = null;
			}
		} else {
			Log.d("CribbagePro_Pref", "Setting default initial value.");

			this.avatarPath = "";
			if (defaultValue instanceof String) {
				this.avatarPath = (String) defaultValue;
			}
			this.persistString(this.avatarPath);
		}
		if (this.avatarPath == null) {
			this.avatarPath = "";
		}
	}

	/**
	 * Shows bitmap, or clears the image when bitmap is null. The path is then stored in the field
	 * and in preferences even if the view is not bound; a null path becomes an empty string.
	 */
	protected void setAvatarImage(String path, Bitmap bitmap) {

		if (bitmap != null) {
			if (null != this.avatarImage) {
				this.avatarImage.setAvatar(null);
				this.avatarImage.setLocalImageBitmap(bitmap);
			}
		} else {
			if (null != this.avatarImage) {
				this.avatarImage.setAvatar(null);
				this.avatarImage.setLocalImageBitmap(null);
			}
		}

		if (path == null) {
			path = "";
		}
		this.avatarPath = path;
		this.persistString(path);
	}

	/**
	 * An id needs at least two bytes to be shown; a shorter or null id clears the image. In both
	 * cases its CryptoUtil.toHex form is persisted, and loadImageFromPath reads that string back
	 * for the custom key.
	 */
	protected void setAvatarImageFromCustomId(byte[] id) {
		String hex = null;

		if (id != null && id.length > 1) {
			if (null != this.avatarImage) {
				this.avatarImage.setImageResource(android.R.color.transparent);
				this.avatarImage.setDefaultImageResId(android.R.color.transparent);
				this.avatarImage.setErrorImageResId(android.R.color.transparent);
				this.avatarImage.setLocalImageBitmap(null);
				Avatar a = new Avatar(id);
				this.avatarImage.setAvatar(a);
			}
		} else {
			if (null != this.avatarImage) {
				this.avatarImage.setAvatar(null);
				this.avatarImage.setLocalImageBitmap(null);
			}
		}
		hex = CryptoUtil.toHex(id);
		this.avatarPath = hex;
		this.persistString(hex);
	}

	public void setCustomEnabled(boolean enabled) {
		this.customEnabled = enabled;
		Log.d("CribbagePro_Avatar", "Avatar enabled called");
		// Before binding, only the flag is saved. Disabling also clears the image and persists an
		// empty path through setAvatarImage(null, null), then restores the preference's own
		// summary.
		if (this.avatarImage != null && this.summaryView != null) {
			Log.d("CribbagePro_Avatar", "Changing Avatar state:" + enabled);
			this.avatarImage.setEnabled(enabled);
			if (enabled) {
				this.summaryView.setText("Using the custom avatar shown");
			} else {
				this.setAvatarImage(null, null);
				this.summaryView.setText(this.getSummary());
			}
		}
	}
}
