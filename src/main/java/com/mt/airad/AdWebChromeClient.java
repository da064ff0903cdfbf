package com.mt.airad;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the loading progress of a full-screen ad's page on its progress bar.
 */
class AdWebChromeClient extends WebChromeClient
{
	final MultiAD ad;

	AdWebChromeClient (MultiAD ad)
	{
		this.ad = ad;
	}

	@Override
	public void onProgressChanged (WebView view, int newProgress)
	{
		ProgressBar progressBar = MultiAD.getProgressBar (ad);
		// getProgressBar can give null. The progress update is then dropped.
		if (null != progressBar)
		{
			progressBar.setProgress (newProgress);
		}
	}
}
