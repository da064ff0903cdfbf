package com.mt.airad;

import android.os.Handler;
import android.os.Message;

/**
 * Handler responsible for notifying user's ad listener about ad events.
 * 
 * @see AdListener
 * @see AdManager 
 *
 */
class AdListenerHandler extends Handler
{
	final AdManager manager;

	AdListenerHandler (AdManager manager)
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
		// Only notify when a listener has been set
		if (null != AdManager.getAd (manager).adListener)
		{
			switch (msg.what)
			{
			case 0x01:
				AdManager.getAd (manager).adListener.onAdBannerReceive ();
				break;
			case 0x02:
				AdManager.getAd (manager).adListener.onAdBannerReceiveFailed ();
				break;
			case 0x03:
				AdManager.getAd (manager).adListener.onAdBannerClicked ();
				break;
			case 0x04:
				AdManager.getAd (manager).adListener.onMultiAdDismiss ();
				break;
			default:
				break;
			}
		}
	}
}
