package com.mt.airad;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Hands a download link of a full-screen ad to the system, and closes the ad.
 */
class AdDownloadListener implements DownloadListener
{
	final MultiAD ad;

	AdDownloadListener (MultiAD ad)
	{
		this.ad = ad;
	}

	public void onDownloadStart (String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength)
	{
		// The system chooses which app opens the link. The ad closes right after.
		ad.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse (url)));
		MultiAD.closeAd (ad);
	}
}
