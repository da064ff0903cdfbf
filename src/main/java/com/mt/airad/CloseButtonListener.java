package com.mt.airad;

import android.view.View;

/**
 * Closes the full-screen ad when its close button is tapped.
 */
class CloseButtonListener implements View.OnClickListener
{
	final MultiAD ad;

	CloseButtonListener (MultiAD ad)
	{
		this.ad = ad;
	}

	public void onClick (View v)
	{
		// The same close path that a failed page or a started download takes.
		MultiAD.closeAd (ad);
	}
}
