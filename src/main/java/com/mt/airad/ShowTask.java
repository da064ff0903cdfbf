package com.mt.airad;

import java.util.TimerTask;

/**
 * TimerTask that asks the {@link AdController} to prepare a banner.
 *
 */
class ShowTask extends TimerTask {

	final AdController manager;
	
	ShowTask(AdController manager) 
	{
		this.manager = manager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.TimerTask#run()
	 */
	public void run()
	{
		// Runs on a timer thread, off the main thread that owns the views.
		AdController.showPending (manager);
	}
}
