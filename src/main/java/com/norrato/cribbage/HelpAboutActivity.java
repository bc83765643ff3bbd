/*
 * Help screen that shows HTML pages bundled in the app's assets in a WebView, starting at
 * index.html. A WebViewClient routes link clicks: local pages load in place and show or hide the
 * send-log button, the tutorial link also opens the game, and other links go to an outside viewer.
 * The back key steps through page history before it closes the screen, and onStart and onStop pass
 * the activity to the application object.
 */
package com.norrato.cribbage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.norrato.cribbage.util.SendLogActivity;

public class HelpAboutActivity extends BaseActivity {

	private void log(String msg) {
		Log.d("CribbagePro_Help", msg);
	}

	WebView		webView;
	Button		sendLogButton;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);

		this.setContentView(R.layout.helpabout);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

		this.webView = (WebView) findViewById(R.id.webview);
		this.sendLogButton = (Button) findViewById(R.id.sendLog);
		if(null != this.sendLogButton) {
			// Hidden at first; it becomes visible only when a page whose URL contains about is
			// opened.
			this.sendLogButton.setVisibility(View.GONE);
			
			sendLogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        Intent intent = new Intent(HelpAboutActivity.this.getApplicationContext(), SendLogActivity.class);
			        intent.putExtra("MULTIPLAYER", false);
					log("Starting SendLogActivity...");
			        HelpAboutActivity.this.startActivity(intent);
				}
			});
		}

		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		// The two file-URL access settings exist only from API level 16, so older devices skip
		// them.
		if (Build.VERSION.SDK_INT >= 16) {
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(true);
		}

		// Local pages load in this view; anything else goes to an external handler.
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The method returns true on every path, so the WebView never loads a clicked link
				// itself; file pages are loaded here explicitly.
				if (url.startsWith("file:")) {
					Log.d("CribWebView", "loading this ourselves:" + url);
					view.loadUrl(url);

					// Hiding the send log button until "about" help is shown.
					if (url.toLowerCase().contains("about")) {
						if (sendLogButton != null) {
							sendLogButton.setVisibility(View.VISIBLE);
						}
					}
					else if (url.toLowerCase().contains("viewtutorial")) {
						if (sendLogButton != null) {
							sendLogButton.setVisibility(View.GONE);
						}
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor e = pref.edit();
						e.putString("difficulty_preference", "0");
						e.apply();

						Intent intent = new Intent(HelpAboutActivity.this, CribbagePro.class);
						intent.putExtra("show_game_help_overlay", true);
						intent.putExtra("diff", "0");
						HelpAboutActivity.this.startActivity(intent);
						
					}
					else {
						if (sendLogButton != null) {
							sendLogButton.setVisibility(View.GONE);
						}
					}
				}
				else {
					Log.d("CribWebView", "NOT loading this ourselves:" + url);

					// A failure to open an outside viewer, such as no app handling the URL, is
					// printed and ignored.
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						HelpAboutActivity.this.startActivity(i);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return true;
			}

		});
		this.webView.loadUrl("file:///android_asset/index.html");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rval = false;

		// Back is always consumed. It goes back one page and hides the send-log button when there
		// is history, and finishes the activity otherwise; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (null == this.webView || !this.webView.canGoBack()) {
				this.finish();
			} else {
				this.webView.goBack();
				if (sendLogButton != null) {
					sendLogButton.setVisibility(View.GONE);
				}
			}
			rval = true;
		}
		return rval;
	}

	@Override
	public void onStart() {
		super.onStart();

		CribbageApp app = (CribbageApp) this.getApplicationContext();
		// Errors from the start hook, including out-of-memory and verify errors, are caught so the
		// screen still opens. Each one clears the app's availability flag, and out-of-memory also
		// requests garbage collection.
		try {
			app.onStart(this);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			app.setKiipAvailable(false);
			System.gc();
		} catch(VerifyError ex) {
			ex.printStackTrace();
			app.setKiipAvailable(false);
		} catch (Exception ex) {
			ex.printStackTrace();
			app.setKiipAvailable(false);
		}
		
		// Removed after use so a later onStart does not reload the overview page.
		if(this.getIntent().getBooleanExtra("launch_overview", false)) {
			this.webView.loadUrl("file:///android_asset/overview.html");
			this.getIntent().removeExtra("launch_overview");
		}
		
	}

	@Override
	public void onStop() {
		super.onStop();

		try {
			((CribbageApp) this.getApplicationContext()).onStop(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}// END OF CLASS
