package com.mt.airad;

import android.os.Handler;
import android.os.Message;

/**
 * Handler responsible for notifying user's ad listener about ad events.
 * 
 * @see AdListener
 * @see AdController 
 *
 */
class AdListenerHandler extends Handler
{
	final AdController manager;

	AdListenerHandler (AdController manager)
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
		if (null != AdController.getAd (manager).adListener)
		{
			// Codes 1 to 4 map to received, failed, clicked and multi-ad dismissed. Any other code
			// is ignored.
			switch (msg.what)
			{
			case 0x01:
				AdController.getAd (manager).adListener.onAdBannerReceive ();
				break;
			case 0x02:
				AdController.getAd (manager).adListener.onAdBannerReceiveFailed ();
				break;
			case 0x03:
				AdController.getAd (manager).adListener.onAdBannerClicked ();
				break;
			case 0x04:
				AdController.getAd (manager).adListener.onMultiAdDismiss ();
				break;
			default:
				break;
			}
		}
	}
}
