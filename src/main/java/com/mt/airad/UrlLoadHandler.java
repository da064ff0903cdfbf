package com.mt.airad;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Handler responsible for loading data obtained by 
 * {@link AdManager} into an existing web view.
 * 
 * @see AdManager
 *
 */
class UrlLoadHandler extends Handler
{
	final AdManager manager;

	UrlLoadHandler (AdManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void handleMessage (Message msg)
	{
		@SuppressWarnings("unchecked")
		HashMap<String, String> adData = (HashMap<String, String>) msg.obj;
		AdManager.setWebView (manager, AdManager.obtainWebViewFor (manager));

		String data = AdManager.getConfig (manager).pendingText + adData.get ("BU");

		AdManager.getWebView (manager).loadUrl (data);
	}

}
