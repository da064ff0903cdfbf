package com.mt.airad;

import java.util.TimerTask;

/**
 * TimerTask that lets the {@link AdController} poll the server.
 *
 */
class PollTask extends TimerTask {

	final AdController manager;

	PollTask(AdController manager) 
	{
		this.manager = manager;
	}

	public void run()
	{
		// Each tick asks the controller to push an ad. It runs on the Timer thread, not the UI
		// thread.
		AdController.pushAd (manager);
	}
}
