/*
 * Checks the help screen on a real HelpAboutActivity built by Robolectric: which asset page its
 * WebView loads first, and what its WebViewClient does when a link is followed. A link either
 * swaps the page in place, which the test reads back as the shadow WebView's last loaded URL, or
 * starts another screen, which it reads back as the shadow activity's next started Intent with its
 * extras.
 */
package com.norrato.cribbage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.norrato.cribbage.util.SendLogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutActivityTest {

	@Test
	public void overviewOpensFromTheWelcomePromptAndTheHelpIndex() {
		// Only the launch_overview extra turns the first page from index.html into overview.html,
		// as the plain second activity below shows.
		Intent intent = new Intent().putExtra("launch_overview", true);
		HelpAboutActivity activity = Robolectric.buildActivity(HelpAboutActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.webview);
		assertEquals("file:///android_asset/overview.html", shadowOf(webView).getLastLoadedUrl());

		webView = Robolectric.buildActivity(HelpAboutActivity.class).setup().get().findViewById(R.id.webview);
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		// The client is called directly, as the WebView would call it for a tapped link, and the
		// overview page then loads in this same WebView.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/overview.html");
		assertEquals("file:///android_asset/overview.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void tutorialLinkStartsTheGameWithItsHelpOverlay() {
		HelpAboutActivity activity = Robolectric.buildActivity(HelpAboutActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webview);
		// The tutorial page itself is not loaded: the client starts the game at difficulty "0" and
		// also stores that level in the default preferences.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/viewtutorial.html");

		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(CribbagePro.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getBooleanExtra("show_game_help_overlay", false));
		assertEquals("0", game.getStringExtra("diff"));
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity).getString("difficulty_preference", null));
	}

	@Test
	public void aboutPageShowsSendLogWhichStartsTheLogSender() {
		HelpAboutActivity activity = Robolectric.buildActivity(HelpAboutActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webview);
		View sendLog = activity.findViewById(R.id.sendLog);
		// The button starts hidden, and opening the about page is what reveals it.
		assertEquals(View.GONE, sendLog.getVisibility());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/about.html");
		assertEquals(View.VISIBLE, sendLog.getVisibility());

		sendLog.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SendLogActivity.class.getName(), started.getComponent().getClassName());
		// A default of true means a missing extra would fail the check, so MULTIPLAYER must be
		// sent explicitly as false.
		assertEquals(false, started.getBooleanExtra("MULTIPLAYER", true));
	}
}
