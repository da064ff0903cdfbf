package com.mt.airad;

import java.util.TimerTask;

/**
 * TimerTask that asks the {@link AdController} to prepare a banner.
 *
 */
class RefreshTask2 extends TimerTask {

	final AdController manager;
	
	RefreshTask2(AdController refreshManager) 
	{
		manager = refreshManager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.TimerTask#run()
	 */
	public void run()
	{
		AdController.showPending (manager);
	}
}
