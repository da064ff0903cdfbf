package com.mt.airad;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Handler responsible for loading data obtained by 
 * {@link AdController} into an existing web view.
 * 
 * @see AdController
 *
 */
class UrlLoadHandler extends Handler
{
	final AdController manager;

	UrlLoadHandler (AdController manager)
	{
		this.manager = manager;
	}

	@Override
	public void handleMessage (Message msg)
	{
		@SuppressWarnings("unchecked")
		HashMap<String, String> adData = (HashMap<String, String>) msg.obj;
		// The next web view becomes the pending one first, and the URL loads into it rather than
		// into the view on screen.
		AdController.setWebView (manager, AdController.nextWebView (manager));

		// msg.obj must be the ad data map. BU is appended to the configured base URL.
		String url = AdController.getConfig (manager).baseUrl + adData.get ("BU");

		AdController.getPendingWebView (manager).loadUrl (url);
	}

}
