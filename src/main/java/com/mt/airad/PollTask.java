package com.mt.airad;

import java.util.TimerTask;

/**
 * TimerTask that lets the {@link AdManager} poll the server.
 *
 */
class PollTask extends TimerTask {

	final AdManager manager;

	PollTask(AdManager refreshManager) 
	{
		manager = refreshManager;
	}

	public void run()
	{
		AdManager.pushMapFor (manager);
	}
}
