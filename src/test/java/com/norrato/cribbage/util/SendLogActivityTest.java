/*
 * Drives SendLogActivity under Robolectric. A mail app is registered for mailto intents and the
 * dialog the activity opens is confirmed. The test then checks the started chooser, its send
 * intent and attachment, the zip written to the external files directory, and that the activity is
 * finishing.
 */
package com.norrato.cribbage.util;

import static com.norrato.cribbage.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SendLogActivityTest {

	@Test
	public void okZipsTheLogAndOffersItToTheMailApp() throws Exception {
		SendLogActivity activity = Robolectric.buildActivity(SendLogActivity.class, new Intent().putExtra("MULTIPLAYER", false)).setup().get();
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "org.example.mail";
		mailApp.activityInfo.name = "org.example.mail.Compose";
		// The component asserted below can only come from this entry, so the activity must find
		// its mail app through a SENDTO query for a mailto address of this form.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null)), mailApp);

		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polling lets the chooser start after the click returns. peek leaves the intent queued
		// for the next line.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		// Unlike peek, getNextStartedActivity removes the intent from the queue.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("org.example.mail.Compose", send.getComponent().getClassName());
		ArrayList<Uri> attached = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.norrato.cribbage.provider", attached.get(0).toString().substring(0, 39));
		ZipFile zip = new ZipFile(new File(activity.getExternalFilesDir(null), "CribbageProLog.zip"));
		assertTrue(zip.isEncrypted());
		// This zip library's getFileHeaders returns a raw list, hence the cast.
		assertEquals("CribbageProLog.txt", ((net.lingala.zip4j.model.FileHeader) zip.getFileHeaders().get(0)).getFileName());
		assertTrue(activity.isFinishing());
	}
}
