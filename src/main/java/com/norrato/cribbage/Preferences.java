/*
 * Lets the player manage the account, game options and styles, with the layout loaded from the
 * preferences XML and pruned by the stored player id and registration flag. Account actions go out
 * through dialogs, and some of them ask for the password before they start background tasks. Those
 * tasks report back on completion and then update a preference, write shared-preference flags, or
 * clear the local statistics database. Avatar choices leave the screen for another activity and
 * come back through onActivityResult. Any change there is followed by updateAvatarStates, so the
 * custom and gallery avatar preferences stay exclusive.
 */
package com.norrato.cribbage;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The settings screen, built from res/xml/preferences.xml: the account (name, avatar, email,
 * password, statistics reset, deletion), the game options and the styles. The extras
 * launch_account_options, launch_game_options and launch_styles open that section alone.
 */
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	/** Request codes, each one more than the index of its preference in CUSTOM_AVATAR_KEYS. */
	private static final int EDIT_AVATAR = 1;
	private static final int PICK_PICTURE = 2;
	private static final int PICK_PRIVATE_PICTURE = 3;
	/**
	 * onActivityResult finds the preference for a result at index requestCode - 1, so reordering
	 * this array would send each result to the wrong preference.
	 */
	private static final String[] CUSTOM_AVATAR_KEYS = {"customized_customavatar_preference", "customavatar_preference", "private_customavatar_preference"};

	/**
	 * Stays 0 when no "playerId" is stored, and 0 is read as "no player": onCreate then hides the
	 * reset and delete entries.
	 */
	private long playerId;
	private boolean registered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, since every lookup below searches the tree this
		// inflates.
		addPreferencesFromResource(R.xml.preferences);

		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		playerId = preferences.getLong("playerId", 0);
		registered = preferences.getBoolean("registrationCompleted", false);

		// Listeners are attached before entries are pruned, so every key must exist in the XML at
		// this point or the lookup returns null.
		for (String key : new String[] {"password_preference", "reset_statistics", "delete_account"}) {
			findPreference(key).setOnPreferenceClickListener(this);
		}
		for (String key : CUSTOM_AVATAR_KEYS) {
			findPreference(key).setOnPreferenceClickListener(this);
		}
		findPreference("email_preference").setOnPreferenceChangeListener(this);
		// Email and password belong to a registered account; reset and delete need a player id.
		PreferenceGroup account = (PreferenceGroup) findPreference("account_options");
		if (!registered) {
			account.removePreference(findPreference("email_preference"));
			account.removePreference(findPreference("password_preference"));
		}
		if (playerId == 0) {
			account.removePreference(findPreference("reset_statistics"));
			account.removePreference(findPreference("delete_account"));
		}
		// Makes the enabled states match whatever avatars were stored on an earlier visit.
		updateAvatarStates();

		Intent intent = getIntent();
		// The first true extra wins in the order account, game, styles; with both
		// launch_game_options and launch_styles set, only game_options opens.
		String section = intent.getBooleanExtra("launch_account_options", false) ? "account_options"
				: intent.getBooleanExtra("launch_game_options", false) ? "game_options"
				: intent.getBooleanExtra("launch_styles", false) ? "styles" : null;
		if (section != null) {
			// Replaces the root with that section's screen, and the cast expects each section key
			// to name a PreferenceScreen in the XML.
			setPreferenceScreen((PreferenceScreen) findPreference(section));
		}
	}

	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("password_preference")) {
			showPasswordChangeDialog();
		} else if (key.equals("delete_account")) {
			new AlertDialog.Builder(this).setTitle("Delete Account")
					.setMessage("Your account, its statistics and achievements will be removed for good. Continue?")
					.setPositiveButton("Delete", new DeleteConfirmListener(this, registered, "Enter your password to delete your account.", playerId))
					.setNegativeButton("Cancel", null).show();
		} else if (key.equals("reset_statistics")) {
			new AlertDialog.Builder(this).setTitle("Reset Statistics")
					.setMessage("All your statistics will start over from zero. Continue?")
					.setPositiveButton("Reset", new ResetConfirmListener(this, registered, "Enter your password to reset your statistics.", playerId))
					.setNegativeButton("Cancel", null).show();
		} else if (key.equals("customized_customavatar_preference")) {
			Intent intent = new Intent(this, AvatarEditorActivity.class);
			String avatarId = preference.getSharedPreferences().getString(key, "");
			// Only a stored string longer than two characters is turned into bytes and passed as
			// AVATAR_ID; otherwise the editor starts with no avatar to edit.
			if (avatarId.length() > 2) {
				intent.putExtra("AVATAR_ID", CryptoUtil.toByte(avatarId));
			}
			startActivityForResult(intent, EDIT_AVATAR);
		} else if (key.equals("customavatar_preference") || key.equals("private_customavatar_preference")) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// The request code decides the file name and the stored form (name or path) that
			// onActivityResult uses for the picked picture.
			startActivityForResult(intent, key.equals("customavatar_preference") ? PICK_PICTURE : PICK_PRIVATE_PICTURE);
		}
		return true;
	}

	/**
	 * A new email address is sent with the account password; it is kept once the server takes it.
	 */
	public boolean onPreferenceChange(Preference preference, final Object newValue) {
		// newValue is final so the anonymous listener can pass it on after the password is
		// entered.
		showPasswordDialog(this, "Confirm Password", "Enter your password to change your email address.", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText password = (EditText) ((AlertDialog) dialog).findViewById(R.id.password_edit);
				updateAccount((String) newValue, password.getText().toString());
			}
		});
		// Returning false keeps the preference from storing the typed address now; it is stored
		// only when updateAccount's task reports success.
		return false;
	}

	private void updateAccount(final String email, String password) {
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		String imageId = preferences.getString("customavatar_image_id", null);
		// A custom avatar counts as set when the public picture key holds more than one character
		// or the image id has more than two; with "" and null, customAvatar is false.
		boolean customAvatar = preferences.getString("customavatar_preference", "").length() > 1 || (imageId != null && imageId.length() > 2);
		// The Avatar object is built only for a custom avatar with a usable image id, so a player
		// with a picture file but no id is sent a null avatar.
		Player player = new Player(playerId, preferences.getInt("avatar_preference", 0), preferences.getString("uuid_preference", ""),
				customAvatar, email, (customAvatar && imageId != null && imageId.length() > 2) ? new Avatar(CryptoUtil.toByte(imageId)) : null);
		player.setPassword(password);
		new AccountUpdateTask(this, true, true, false) {
			@Override
			public void onPostExecute(Integer failureCode) {
				// Non-negative codes mean success, and setText stores the address that
				// onPreferenceChange declined to save.
				if (failureCode >= 0) {
					((EditTextPreference) findPreference("email_preference")).setText(email);
				}
				super.onPostExecute(failureCode);
			}
		}.execute(player);
	}

	private void showPasswordChangeDialog() {
		final View view = getLayoutInflater().inflate(R.layout.password_change_dialog, null);
		new AlertDialog.Builder(this).setTitle("Change Password").setView(view)
				.setPositiveButton("Change", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String oldPassword = ((EditText) view.findViewById(R.id.password_edit)).getText().toString();
						String newPassword = ((EditText) view.findViewById(R.id.new_password_edit)).getText().toString();
						new PasswordChangeTask(Preferences.this, playerId, oldPassword, newPassword) {
							@Override
							public void onPostExecute(Boolean changed) {
								// The superclass result handling runs first, then the toast on the
								// activity that PasswordChangeTask holds.
								super.onPostExecute(changed);
								Toast.makeText(activity, changed ? "Your password has been changed."
										: "The password could not be changed. Check your current password and try again.", Toast.LENGTH_LONG).show();
							}
						}.execute();
					}
				})
				.setNegativeButton("Cancel", null).show();
	}

	/**
	 * The picture picker or the avatar editor answers here. Backing out of either removes that
	 * custom avatar; the avatar gallery is in use while no custom avatar is set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Expects one of the three request codes this screen starts; for example,
		// PICK_PRIVATE_PICTURE (3) maps to index 2, private_customavatar_preference.
		CustomAvatarPreference preference = (CustomAvatarPreference) findPreference(CUSTOM_AVATAR_KEYS[requestCode - 1]);
		SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
		// A cancel or an empty result clears that preference's image, and only the editor path
		// also drops the stored image id.
		if (resultCode != RESULT_OK || data == null) {
			preference.setAvatarImage(null, null);
			if (requestCode == EDIT_AVATAR) {
				editor.remove("customavatar_image_id").commit();
			}
		} else if (requestCode == EDIT_AVATAR) {
			byte[] avatarId = data.getByteArrayExtra("AVATAR_ID");
			preference.setAvatarImageFromCustomId(avatarId);
			// doPlayerUpdate: the next home start sends the new avatar (updPlayer)
			editor.putString("customavatar_image_id", CryptoUtil.toHex(avatarId)).putBoolean("doPlayerUpdate", true).commit();
		} else {
			try {
				// The stream is closed in finally even when decoding throws, and the null check
				// covers a resolver that opened nothing.
				InputStream in = getContentResolver().openInputStream(data.getData());
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					if (in != null) {
						in.close();
					}
				}
				File file = getFileStreamPath(requestCode == PICK_PICTURE ? "avatarImage.png" : "privateAvatarImage.png");
				FileOutputStream out = new FileOutputStream(file);
				try {
					// PNG is lossless, so the quality argument has no effect. A null bitmap from
					// an undecodable picture throws here, and the catch below turns that into the
					// error toast.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
				// The public picture is found by its name in the app's files, the private one by its path.
				preference.setAvatarImage(requestCode == PICK_PICTURE ? file.getName() : file.getPath(), bitmap);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "The picture could not be loaded.", Toast.LENGTH_SHORT).show();
			}
		}
		// Runs after every result, including failures, because each branch may have changed which
		// custom avatar is set.
		updateAvatarStates();
	}

	/**
	 * Each custom preference is enabled when its stored string has more than one character, and
	 * the gallery avatar is enabled only when none of them is. For example, a set private picture
	 * alone disables the gallery.
	 */
	private void updateAvatarStates() {
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		boolean customInUse = false;
		for (String key : CUSTOM_AVATAR_KEYS) {
			boolean set = preferences.getString(key, "").length() > 1;
			((CustomAvatarPreference) findPreference(key)).setCustomEnabled(set);
			customInUse |= set;
		}
		((AvatarPreference) findPreference("avatar_preference")).setCustomEnabled(!customInUse);
	}

	/**
	 * Decodes a drawable scaled down by a power of two to at least the given size. An id that names
	 * no image gives a blank bitmap of the asked size, since the avatar views draw the result as it is.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap = null;
		if (resId != 0) {
			BitmapFactory.decodeResource(res, resId, options);
			int inSampleSize = 1;
			// Doubles the sample size while the next halving still meets both requested sizes. For
			// a 400x400 image asked at 100x100: 200 >= 100 gives 2, then 100 >= 100 gives 4, then
			// 50 stops the loop, so it decodes at 100x100.
			while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
				inSampleSize *= 2;
			}
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeResource(res, resId, options);
		}
		// Bitmap.createBitmap rejects zero or negative sizes, so each size is raised to at least
		// 1.
		return bitmap != null ? bitmap : Bitmap.createBitmap(Math.max(reqWidth, 1), Math.max(reqHeight, 1), Bitmap.Config.ARGB_8888);
	}

	public static Bitmap getImageFromFilePath(String path) {
		// BitmapFactory.decodeFile returns null when the path is missing or cannot be decoded, and
		// callers get that null as is.
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Asks for the account password. OK hands the dialog to the listener as button 0, the one the
	 * password listeners act on.
	 */
	public static void showPasswordDialog(Preferences preferences, String title, String message, final DialogInterface.OnClickListener listener) {
		View view = preferences.getLayoutInflater().inflate(R.layout.password_dialog, null);
		new AlertDialog.Builder(preferences).setTitle(title).setMessage(message).setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The OK button's real index is dropped in favour of 0, and the dialog
						// itself goes along so the listener can read password_edit from it.
						listener.onClick(dialog, 0);
					}
				})
				.setNegativeButton("Cancel", null).show();
	}

	/**
	 * Deletes the account on the server. Once it is gone the screen closes and the home screen
	 * tells that the account was deleted.
	 */
	public static void deleteAccount(final Preferences preferences, long playerId, String password) {
		// The cast expects the application context to be a CribbageApp, whose UUID goes with the
		// request.
		AccountDeleteTask task = new AccountDeleteTask(playerId, password, ((CribbageApp) preferences.getApplicationContext()).getUUID()) {
			@Override
			public void onPostExecute(Integer failureCode) {
				super.onPostExecute(failureCode);
				if (failureCode >= 0) {
					// Written to the default shared preferences before finish(), so the flag is
					// already stored when the screen closes.
					PreferenceManager.getDefaultSharedPreferences(preferences).edit().putBoolean("ACCOUNT_DELETED", true).commit();
					preferences.finish();
				} else {
					Toast.makeText(preferences, "Your account could not be deleted. Check your password and try again.", Toast.LENGTH_LONG).show();
				}
			}
		};
		// Called with the activity before execute, so the task is given the activity it works with
		// before it runs.
		task.onPreExecute(preferences);
		task.execute();
	}

	/**
	 * Resets the statistics on the server, then the local ones.
	 */
	public void resetStatistics(long playerId, String password) {
		AccountStatsResetTask task = new AccountStatsResetTask(playerId, password, ((CribbageApp) getApplicationContext()).getUUID()) {
			@Override
			public void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result >= 0) {
					// Local totals are cleared only after the server confirms, so a failed request
					// leaves both sides unchanged.
					clearLocalStatistics();
					Toast.makeText(Preferences.this, "Your statistics have been reset.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Preferences.this, "Your statistics could not be reset. Check your password and try again.", Toast.LENGTH_LONG).show();
				}
			}
		};
		task.onPreExecute(this);
		task.execute();
	}

	/**
	 * Zeroes the totals of every opponent type and drops the games not yet uploaded.
	 */
	private void clearLocalStatistics() {
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDatabase("db_stats", MODE_PRIVATE, null);
			ContentValues values = new ContentValues();
			for (String column : new String[] {"totalPlayed", "wins", "losses", "highHand", "highPeg", "twentyeight", "twentynine",
					"skunk", "xskunk", "skunked", "xskunked", "winLossStreak", "highWinLossStreak"}) {
				values.put(column, 0);
			}
			// A null where clause makes the update zero every row of stats_local and the delete
			// empty the stats table.
			db.update("stats_local", values, null, null);
			db.delete("stats", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
}
