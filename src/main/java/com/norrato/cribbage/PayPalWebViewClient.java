package com.norrato.cribbage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 
 * WebViewClient for the payment dialog: dismisses the dialog once a page with the primary URL prefix starts
 *  loading, and opens links outside the game and Coinbase sites in an external viewer.
 */
class PayPalWebViewClient extends WebViewClient
{
	private String primaryUrlPrefix;
	private String secondaryUrlPrefix;

	private WebViewDialog ppDialog;

	public PayPalWebViewClient(String primaryUrlPrefix, String secondaryUrlPrefix) 
	{
		super();
		this.primaryUrlPrefix = primaryUrlPrefix;
		this.secondaryUrlPrefix = secondaryUrlPrefix;
	}
	
	public WebViewDialog getPpDialog() {
		return ppDialog;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// Dismissing on page start closes the dialog before the page at the primary prefix is
		// shown.
		boolean isPrimary = url.startsWith(primaryUrlPrefix);
		if (!isPrimary) {
			url.startsWith(secondaryUrlPrefix);
		} else if (isPrimary) {
			// That was our URL prefix, just finish the 'service'
			if (ppDialog != null) {
				ppDialog.dismiss();
			}
		}
		super.onPageStarted(view, url, favicon);
	}

	/**
	 * Must be set before the WebView follows any link. shouldOverrideUrlLoading uses ppDialog
	 * without a null check.
	 */
	public void setPpDialog(WebViewDialog ppDialog) {
		this.ppDialog = ppDialog;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String urlString) 
	{
		// Matches these texts anywhere in the URL, including its path or query, not only in the
		// host.
		if (urlString.contains("www.cardgame.example") 
				|| urlString.contains("commerce.coinbase.com")) {
			return super.shouldOverrideUrlLoading(view, urlString);
		}

		Log.d("PayPalWebViewClient", "NOT loading this ourselves:" + urlString);
		// Every other link goes to an external viewer, started from the dialog's context.
		Intent browserLaunchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		ppDialog.getContext().startActivity(browserLaunchIntent);
    	// always return true to prevent WebView from trying
		return true;
	}
}
