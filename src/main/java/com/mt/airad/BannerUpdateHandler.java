package com.mt.airad;

import android.os.Handler;
import android.os.Message;

/**
 * Handler responsible for resetting both banner images.
 * 
 * @see AdListenerHandler
 * @see AdController 
 *
 */
class BannerUpdateHandler extends Handler
{
	final AdController manager;

	BannerUpdateHandler (AdController manager)
	{
		this.manager = manager;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage (Message msg)
	{	
		AdBannerView banner = AdController.getBanner (manager);
		// The message content is unused. Before a banner exists nothing happens; otherwise both
		// images are reloaded from AdConfig.
		if (null != banner)
		{
			banner.setImage (1);
			banner.setImage (2);
		}
	}
}
