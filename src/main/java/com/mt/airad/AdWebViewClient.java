package com.mt.airad;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Follows the page of a full-screen ad: the progress bar shows while it loads; once it has
 * finished the ad counts as shown and the close button appears. A page that fails closes the ad
 * without a show report.
 */
class AdWebViewClient extends WebViewClient
{
	final MultiAD ad;

	AdWebViewClient (MultiAD ad)
	{
		this.ad = ad;
	}

	@Override
	public void onPageStarted (WebView view, String url, Bitmap favicon)
	{
		// This runs for every page the ad navigates to, so the bar comes back on each load.
		MultiAD.showProgressBar (ad);
	}

	@Override
	public void onPageFinished (WebView view, String url)
	{
		MultiAD.hideProgressBar (ad);
		// The close button never appears while a page is still loading.
		MultiAD.showCloseButton (ad);
	}

	@Override
	public void onReceivedError (WebView view, int errorCode,
			String description, String failingUrl)
	{
		// Set before closeAd runs.
		MultiAD.setProgressDismissed (ad, true);
		MultiAD.closeAd (ad);
	}
}
