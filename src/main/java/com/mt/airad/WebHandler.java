package com.mt.airad;

import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

/**
 * Handler that shows the web view in msg.obj in the banner, or clears the banner when it is null.
 * 
 * @see AdController
 *
 */
class WebHandler extends Handler
{
	final AdController controller;

	WebHandler (AdController controller)
	{
		this.controller = controller;
	}

	@Override
	public void handleMessage (Message msg)
	{
		// Runs on the handler's looper. msg.obj must be a WebView or null, or the cast throws.
		AdController.showBanner (controller, (WebView) msg.obj);
	}
}
