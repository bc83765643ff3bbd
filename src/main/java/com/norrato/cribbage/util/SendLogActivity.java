/*
 * On creation the activity builds a device-info string and shows a confirmation dialog; OK reads
 * the MULTIPLAYER extra and starts CollectLogTask, while cancel finishes. The task dumps logcat
 * off the main thread, then on the main thread prepends header lines and zips the text into
 * memory. It writes the zip to the app's external files directory and opens a chooser limited to
 * apps that handle a mailto intent. Pausing cancels a running task and closes both dialogs, and
 * every error dialog finishes the activity from its OK button.
 */
package com.norrato.cribbage.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.norrato.cribbage.CribbageApp;
import com.norrato.cribbage.R;

import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Collects the device's logcat output and offers to send it, zipped and encrypted, by e-mail.
public class SendLogActivity extends Activity {
	final int maxLogSize = 256000;
	private AlertDialog alertDialog;
	private CollectLogTask collectTask;
	private String deviceInfo;
	private String logcatFormat;
	private ProgressDialog progressDialog;
	private boolean multiplayer = false;

	// Reads logcat in the background, then builds the e-mail intents for the chooser.
	private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder> {
		@Override
		protected StringBuilder doInBackground(ArrayList<String>... params) {
			log("CollectLogTask, gathering...");

			final StringBuilder log = new StringBuilder();
			Process process = null;
			BufferedReader bufferedReader = null;
			try {
				ArrayList<String> commandLine = new ArrayList<String>();
				commandLine.add("logcat");
				commandLine.add("-d");
				// startCollectTask always passes one list, here ["-v", "time"], so the command
				// becomes "logcat -d -v time"; "-d" makes logcat dump the current buffer and exit,
				// which lets the read loop reach end of stream.
				ArrayList<String> arguments = ((params != null) && (params.length > 0)) ? params[0] : null;

				if (null != arguments) {
					commandLine.addAll(arguments);
				}

				process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

				String line;
				// Reads until logcat closes its output, appending the platform line separator
				// after each line.
				while ((line = bufferedReader.readLine()) != null) {
					log.append(line);
					log.append(LINE_SEPARATOR);
				}
			} catch (IOException e) {
				android.util.Log.e("AndroidLogCollector", "CollectLogTask.doInBackground failed", e);
			} finally {
				if (null != bufferedReader) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Destroyed in finally so the logcat child process does not outlive the task on
				// any path.
				if (null != process) {
					process.destroy();
				}
			}

			log("CollectLogTask, returning with log length:" + log.length());
			return log;
		}

		@Override
		protected void onPostExecute(StringBuilder log) {
			log("CollectLogTask, post...");

			if (null != log) {
				CribbageApp application = (CribbageApp) getApplicationContext();
				if (null != application) {
					// Every header line is inserted at index 0, so lines end up in reverse order
					// of insertion: deviceInfo, Time, the installer line, ID, then the logcat
					// text.
					log.insert(0, LINE_SEPARATOR);

					String playerID = Long.toString(application.getMyPlayerID());
					log.insert(0, "ID:" + playerID);

					String packageId = application.getPackageName();
					boolean isOnlineVersion = "com.norrato.cribbage.online".equalsIgnoreCase(packageId);
					boolean sideLoaded = true;
					String installerPackageName = "NA";

					if (isOnlineVersion || application.isOnlineVersion()) {
						try {
							final PackageManager packageManager = application.getPackageManager();

							installerPackageName = packageManager.getInstallerPackageName("com.norrato.cribbage.online");
							// Not sideloaded only when the installer name is non-empty and
							// contains "amazon" or starts with "com.android"; for example null or
							// "org.example.store" gives true, while "com.android.x" gives false.
							sideLoaded = !((installerPackageName != null) && (installerPackageName.length() > 0) && (installerPackageName.contains("amazon") || installerPackageName.startsWith("com.android")));
							// A sideloaded install is reported as IsOnlineVersion false even when
							// the package name matched.
							isOnlineVersion = sideLoaded ? false : isOnlineVersion;
							log.insert(0, LINE_SEPARATOR);
							log.insert(0, "Online Package Installer:" + installerPackageName + " Version:" + "2.7.18" + " SideLoad:" + sideLoaded + " IsOnlineVersion:" + isOnlineVersion);
						} catch (Throwable ignored) {
							ignored.printStackTrace();
						}
					} else {
						log.insert(0, LINE_SEPARATOR);
						log.insert(0, "Online Package Installer:NA Version:" + "2.7.18" + " SeideLoad:NA IsOnlineVersion:" + isOnlineVersion);
					}
				}

				@SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
				// format uses the formatter's default time zone, not the Calendar's, and the "z"
				// field labels whichever zone that is.
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

				log.insert(0, LINE_SEPARATOR);
				log.insert(0, "Time: " + dateFormat.format(c.getTime()));

				if (null != deviceInfo) {
					log.insert(0, LINE_SEPARATOR);
					log.insert(0, deviceInfo);
				}

				ByteArrayOutputStream bos = null;
				ZipOutputStream zipOutputFile = null;
				boolean wasZipped = false;
				try {
					byte[] raw = log.toString().getBytes(Charset.forName("UTF-8"));
					bos = new ByteArrayOutputStream();
					// The zip is built entirely in memory in bos; no file exists until the
					// attachment step below.
					zipOutputFile = new ZipOutputStream(bos);

					ZipParameters parameters = new ZipParameters();
					parameters.setCompressionMethod(8);
					parameters.setCompressionLevel(5);
					parameters.setEncryptFiles(true);
					parameters.setEncryptionMethod(99);
					parameters.setAesKeyStrength(3);
					parameters.setPassword("ZIP_PASSWORD_PLACEHOLDER");
					parameters.setFileNameInZip("CribbageProLog.txt");
					parameters.setSourceExternalStream(true);

					// With setSourceExternalStream(true) there is no source file, so the entry
					// takes its name from setFileNameInZip and its data from the write call.
					zipOutputFile.putNextEntry(null, parameters);
					zipOutputFile.write(raw);
					zipOutputFile.closeEntry();
					zipOutputFile.finish();
					// Set only after finish succeeds; any exception leaves it false, and the mail
					// then carries the plain log text instead.
					wasZipped = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (null != zipOutputFile) {
						try {
							zipOutputFile.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// Never started; it serves only as the query to find which apps handle mailto.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.message_subject));

				ArrayList<Uri> uris = new ArrayList<Uri>();

				if ((null != bos) && wasZipped) {
					FileOutputStream stream = null;
					try {
						byte[] logBytes = bos.toByteArray();

						// getExternalFilesDir can return null when storage is unavailable, in
						// which case no attachment is made.
						File zipDirectory = getExternalFilesDir(null);
						if (zipDirectory != null) {
							String zipPathString = zipDirectory.getPath() + File.separator + "CribbageProLog.zip";
							File zipFile = new File(zipPathString);
							// The old file is deleted first so that createNewFile can succeed; if
							// it still returns false, no URI is added.
							if (zipFile.exists()) {
								zipFile.delete();
							}
							if (zipFile.createNewFile()) {
								zipFile.setReadable(true, false);
								stream = new FileOutputStream(zipFile, false);

								stream.write(logBytes);
								log("ZIP Log File Created at:" + zipPathString);
								// The authority, package name plus ".provider", must match a
								// FileProvider declared in the manifest, or getUriForFile throws
								// and the catch below leaves uris empty.
								Uri zipFileUri = FileProvider.getUriForFile(SendLogActivity.this, getApplicationContext().getPackageName() + ".provider", zipFile);
								uris.add(zipFileUri);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (null != stream) {
							try {
								stream.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);

				List<Intent> otherIntents = new ArrayList<Intent>();
				// One explicit ACTION_SEND_MULTIPLE intent is built per mail app, so the chooser
				// offers only those apps and each gets the attachment extras.
				for (ResolveInfo info : resolveInfos) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

					sendIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));

					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
						"support@app.example" });
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.message_subject));

					// Three bodies are possible: the zip as an attachment; the zip written out as
					// Base64 text when no file could be made; or the raw log text when zipping
					// failed.
					if (uris.size() > 0) {
						sendIntent.putExtra(Intent.EXTRA_TEXT, "Provide a Brief Description of Your Issue:\n\n\n\n" + (multiplayer ? "Cribbage Pro Multiplayer Game Log - " : "Cribbage Pro Game Log - ") + "2.7.18");
						sendIntent.putExtra(Intent.EXTRA_STREAM, uris);
						// The grant applies only to the URIs carried by this intent.
						sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // lets the mail app read the attached file

					} else if ((null != bos) && wasZipped) {
						try {
							byte[] logBytes = bos.toByteArray();
							sendIntent.putExtra(Intent.EXTRA_TEXT, "Provide a Brief Description of Your Issue:\n\n\n\n" + (multiplayer ? "Cribbage Pro Multiplayer Game Log - " : "Cribbage Pro Game Log - ") + "2.7.18" + " Log:\n" + new String(Base64.encode(logBytes, Base64.DEFAULT), "UTF-8"));
						} catch (Exception e) {
							e.printStackTrace();

							// If the Base64 text cannot be turned into a String, the raw log is
							// sent instead.
							sendIntent.putExtra(Intent.EXTRA_TEXT, "Provide a Brief Description of Your Issue:\n\n\n\n" + (multiplayer ? "Cribbage Pro Multiplayer Game Log - " : "Cribbage Pro Game Log - ") + "2.7.18" + " Log:\n" + log.toString());
						}
					} else {
						sendIntent.putExtra(Intent.EXTRA_TEXT, "Provide a Brief Description of Your Issue:\n\n\n\n" + (multiplayer ? "Cribbage Pro Multiplayer Game Log - " : "Cribbage Pro Game Log - ") + "2.7.18" + " Log:\n" + log.toString());
					}

					// Wraps the intent with the app's own label and icon so the chooser shows the
					// real mail app.
					otherIntents.add(new LabeledIntent(sendIntent, info.activityInfo.packageName, info.loadLabel(getPackageManager()), info.icon));
				}

				// Both dialogs are closed before the chooser or the error dialog appears.
				dismissProgressDialog();
				dismissAlertDialog();

				if (otherIntents.size( ) > 0) {

					log("Opening chooser for send...");
					// createChooser needs one target intent, so the last one is removed and used
					// as the target, and the rest become initial intents; with three apps, the
					// third is the target and the first two are extras, so each appears once.
					Intent openInChooser = Intent.createChooser(otherIntents.remove(otherIntents.size() - 1), getString(R.string.chooser_title));
					openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherIntents.toArray(new LabeledIntent[otherIntents.size()]));
					startActivity(openInChooser);
					// Finishing right after startActivity removes this screen behind the chooser;
					// onPause then finds the task already finished.
					finish();
				} else {
					log("NO MAIL APP FOUND!");
					showErrorDialog("No Email App Found to Send Log");
				}
			} else {
				log("NO LOG FOUND!");
				dismissProgressDialog();
				showErrorDialog(getString(R.string.failed_to_get_log_message));
			}
		}

		@Override
		protected void onPreExecute() {
			log("CollectLogTask, starting...");

			showProgressDialog(getString(R.string.acquiring_log_progress_dialog_message));
		}
	}

	/**
	 * The platform separator, used for every line joined into the log text.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Clears the reference only when the dialog was actually showing; otherwise the reference is
	 * kept.
	 */
	private void dismissProgressDialog() {
		// Close the progress dialog
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Parses the first line of /proc/version into three lines: version, builder, and build number,
	 * then the rest. For example "Linux version 4.9.1 (builder) (gcc 4.9) #1 PREEMPT rest" gives
	 * "4.9.1\nbuilder #1\nrest". A builder of the form name@host keeps only the host part before
	 * its first dot.
	 */
	private String readKernelVersion() {
		try {
			BufferedReader kernelVersionReader = new BufferedReader(new FileReader("/proc/version"), 256);
			try {
				String line = kernelVersionReader.readLine();

				Pattern pattern = Pattern.compile("\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\([^)]+\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)");

				Matcher matcher = pattern.matcher(line);
				if (!matcher.matches()) {
					Log.e("AndroidLogCollector", "Regex did not match on /proc/version: " + line);
					// Any line that does not match, and any read error below, yields the text
					// "Unavailable" instead of failing onCreate.
					return "Unavailable";
				} else if (matcher.groupCount() < 4) {
					Log.e("AndroidLogCollector", "Regex match on /proc/version only returned " + matcher.groupCount() + " groups");
					return "Unavailable";
				} else {
					return (new StringBuilder(matcher.group(1)).append("\n").append(matcher.group(2)).append(" ").append(matcher.group(3)).append("\n").append(matcher.group(4))).toString();
				}
			} finally {
				kernelVersionReader.close();
			}
		} catch (IOException e) {
			Log.e("AndroidLogCollector", "IO Exception when getting kernel version for Device Info screen", e);

			return "Unavailable";
		}
	}

	/**
	 * Returns "versionName (versionCode)", or "?" when the package lookup fails.
	 */
	private static String getAppVersion(Context context) {
		String version = "?";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
			version += " (" + pi.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	private void log(String message) {
		Log.d("CribbagePro_SL", message);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The five values fill R.string.device_info_fmt in this order: app version, model,
		// release, kernel, and display build.
		deviceInfo = getString(R.string.device_info_fmt, getAppVersion(this), Build.MODEL, Build.VERSION.RELEASE, readKernelVersion(), Build.DISPLAY);

		// Makes startCollectTask add "-v time", so each log line carries a timestamp.
		logcatFormat = "time";
		alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.main_dialog_text)).setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				Intent intent = getIntent( );

				// Read at click time; it only changes the wording of the mail body.
				multiplayer = intent.getBooleanExtra("MULTIPLAYER", false);
				startCollectTask( );
			}
		}).setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				finish( );
			}
		}).show( );
	}

	@Override
	protected void onPause() {
		// If the task is still running it is cancelled, and AsyncTask then skips onPostExecute, so
		// no chooser opens after the user leaves.
		cancelCollectTask( );
		dismissProgressDialog( );
		dismissAlertDialog( );
		super.onPause( );
	}

	/**
	 * Only a RUNNING task is cancelled and forgotten; a finished or pending task keeps its
	 * reference.
	 */
	void cancelCollectTask() {
		if ((collectTask != null) && (collectTask.getStatus( ) == AsyncTask.Status.RUNNING)) {
			collectTask.cancel(true);
			collectTask = null;
		}
	}

	void startCollectTask() {
		final ArrayList<String> arguments = new ArrayList<String>();
		if (null != logcatFormat) {
			arguments.add("-v");
			arguments.add(logcatFormat);
		}

		log("collectAndSendLog, starting task...");
		// The arguments list arrives in doInBackground as params[0].
		collectTask = (CollectLogTask) new CollectLogTask().execute(arguments);
	}

	/**
	 * Closes the confirmation dialog if it is still showing and clears it only in that case, so
	 * repeated calls are harmless.
	 */
	void dismissAlertDialog() {
		// Close the alert dialog
		if ((alertDialog != null) && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * The error dialog is not stored, so onPause does not close it; its OK button ends the
	 * activity.
	 */
	void showErrorDialog(String message) {
		new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish( );
			}
		}).show( );
	}

	/**
	 * Each call replaces progressDialog. Because it is cancelable, the back button cancels a
	 * running task and finishes, which is the user's way out of a long logcat read.
	 */
	void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelCollectTask( );
				finish( );
			}
		});
		progressDialog.show( );
	}
}
