package com.norrato.cribbage;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Dialog hosting a WebView.  A progress dialog is shown while pages load and hidden when they finish.
 * Page events are passed on to an optional external client.  The keyboard/keypad 'back' button moves
 * back in the WebView pages.
 */
public class WebViewDialog extends Dialog
{
	private static final String logTag = WebViewDialog.class.getName();
	private WebViewClient externalClient;

	/**
	 * Per instance, so every dialog loads the URL passed to its own constructor.
	 */
	private String startUrl;

	private ProgressDialog progressDialog;
	private WebView webView;
	private LinearLayout container;
	private String spinnerText = "";

	/**
	 * Set by onStop and cleared by onStart; page callbacks can still arrive after the dialog
	 * stops, and this keeps them from showing or hiding the progress dialog.
	 */
	private boolean stopped = false;

	/* 
	 * Used for setting layout for the webview inside the dialog
     */
	static final FrameLayout.LayoutParams matchParentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
	/**
	 * client may be null; then page events only get the default handling, and any load error
	 * dismisses the dialog.
	 */
	public WebViewDialog(Context context, String startUrl, String spinnerText, WebViewClient client)
	{
		super(context);
		this.startUrl = startUrl;
		this.spinnerText = spinnerText;
		externalClient = client;
	}
	
	public void clearWebView()
	{
		if (webView != null) {
			webView.clearView();
		}
	}

	@Override
	public void dismiss()
	{
		// Clears the page before the window goes away, on every dismiss path, including the back
		// key.
		clearWebView();
		super.dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// setSpinnerText calls progressDialog without a null check, so it must not run before this
		// line has built it.
		progressDialog = new ProgressDialog(getContext());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A null text keeps the value given to the constructor.
		setSpinnerText(true, null);

		// Container for layout stuff
		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.VERTICAL);

		// Create the web view and add it to the container
		setupWebView();
		
		// The platform requires window features to be requested before content is added, so this
		// must stay ahead of addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Sized to 90% of the display, with fractions truncated: 1080x1920 gives 972x1728.
		Display d = getWindow().getWindowManager().getDefaultDisplay();
		// use 90% of the display in each dimension
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(d.getWidth() * 0.90), (int)(d.getHeight() * 0.90));
		addContentView(container, layoutParams);
	}
	
	@Override
	protected void onStart()
	{
		Log.d(logTag, "*** onStart mSpinnerText:" + spinnerText);
		super.onStart();

		// Reset so that a restarted dialog shows and hides the spinner again.
		stopped = false;

		// onCreate builds the web view before the first onStart, and every start reloads startUrl
		// from the beginning.
		if (webView != null) {
			webView.loadUrl(startUrl);
		}
	
		try {
			// Cookies are cleared on both start and stop. Failures are printed and ignored so they
			// cannot block the lifecycle.
			CookieManager.getInstance().removeAllCookie();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop()
	{
		Log.d(logTag, "*** onStop mSpinnerText:" + spinnerText);
		super.onStop();
		// Dismissed before the flag is set. Later page callbacks then skip the progress dialog
		// instead of bringing it back.
		progressDialog.dismiss();
		stopped = true;

		try {
			CookieManager.getInstance().removeAllCookie();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stored text only appears in log lines. The message shown is always one of the two fixed
	 * strings, chosen by isLoading.
	 */
	public void setSpinnerText(boolean isLoading, String newText) 
	{ 
		if (newText != null) {
			spinnerText = newText;
		}

		if (isLoading) {
			progressDialog.setMessage("Loading...");
		} else {
			progressDialog.setMessage("Disconnecting...");
		}
	}

	private void setupWebView()
	{
		/*
		 * Create the webview
         */
		webView = new BackKeyWebView(getContext()); 
		webView.setVerticalScrollBarEnabled(true); 
		webView.setHorizontalScrollBarEnabled(true); 
		webView.setWebViewClient(new DialogWebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Every load goes to the network and ignores the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setLayoutParams(matchParentParams);
		// Add the webview
		container.addView(webView);
	}
	
	/*
	 * This class is used to override the 'back' keystroke to move back in this WebView rather than killing the dialog 
     */
	class BackKeyWebView extends WebView
	{
		public BackKeyWebView(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// Returning true consumes the back key, so the Dialog never gets it to cancel itself.
			if ((keyCode == KeyEvent.KEYCODE_BACK)) {
				Log.d(logTag, "*** MyWebViewClient-onKeyDown for KEYCODE_BACK");
				// Any URL that contains the game host counts as the main page, whatever its path.
				boolean mainWebView = (getUrl() != null) && (getUrl().contains("www.cardgame.example"));
				if (mainWebView || !canGoBack()) {
					// we're on the main page or cannot go back, just kill it
					dismiss();
				} else {
					// we're not on the main page, just go back in webview history
					goBack();
				}
				return true;
			}

			return super.onKeyDown(keyCode, event);
		}
		
	}

	class DialogWebViewClient extends WebViewClient
	{	
		@Override
		public void onLoadResource(WebView view, String url) 
		{
			Log.d(logTag, "*+*+*+* MyWebViewClient-onLoadResource:" + url);
		}
		
		@Override
		public void onPageFinished(final WebView view, final String url) 
		{
			Log.d(logTag, "*** MyWebViewClient-onPageFinished loading URL:" + url + " for mSpinnerText:" + spinnerText);
			// The external client is told first, before the progress dialog and the default
			// handling.
			if (externalClient != null) {
				externalClient.onPageFinished(view, url);
			}
			// Don't touch the progress dialog once the dialog has been stopped
			if (!stopped) {
				progressDialog.hide();
			}
			
			boolean mainWebView = (url != null) && (url.contains("www.cardgame.example"));
			if (mainWebView) {
				// we returned to the main page
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			Log.d(logTag, "*** MyWebViewClient-onPageStarted loading URL:" + url + " for mSpinnerText:" + spinnerText);
			if (externalClient != null) {
				externalClient.onPageStarted(view, url, favicon);
			}
			// Don't show the progress dialog once the dialog has been stopped
			if (!stopped) {
				progressDialog.show();
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Log.d(logTag, "*** MyWebViewClient-onReceivedError loading description:" + description + " URL:" + failingUrl + " for mSpinnerText:" + spinnerText);
			// With no external client, any load error closes the dialog.
			if (externalClient != null) {
				externalClient.onReceivedError(view, errorCode, description, failingUrl);
			} else {
				dismiss();
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			if (error == null) {
			} else {
				String failingUrl = error.getUrl();
				Log.d(logTag, "*** MyWebViewClient-onReceivedSslError loading error:" + error.toString() + " URL:" + failingUrl + " for mSpinnerText:" + spinnerText);
			}
			// Requests with certificate errors are handled by the platform default, which cancels them
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
		{
			Log.d(logTag, "*+*+*+* MyWebViewClient-shouldOverrideKeyEvent:" + event);
			// False lets the WebView handle every key itself.
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString)
		{
			Log.d(logTag, "*+*+*+* MyWebViewClient-shouldOverrideUrlLoading for urlString:" + urlString);
			if (externalClient == null) {
				return super.shouldOverrideUrlLoading(view, urlString);
			}
			
			// The WebView loads the URL unless the external client returns true. The default
			// handler adds nothing beyond that.
			return externalClient.shouldOverrideUrlLoading(view, urlString) 
					|| super.shouldOverrideUrlLoading(view, urlString);
		}
	}
}
