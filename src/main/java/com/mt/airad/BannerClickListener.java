package com.mt.airad;

import android.view.View;

/**
 * Runs the action of the ad on show when the banner is tapped.
 */
class BannerClickListener implements View.OnClickListener
{
	final AdBannerView banner;

	BannerClickListener (AdBannerView banner)
	{
		this.banner = banner;
	}

	public void onClick (View v)
	{
		// Every click goes to the banner's static handler, whatever view v is.
		AdBannerView.handleClick (banner);
	}
}
