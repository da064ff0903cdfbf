package com.mt.airad;

import java.util.TimerTask;

/**
 * TimerTask that asks the {@link AdManager} to prepare a banner.
 *
 */
class RefreshTask2 extends TimerTask {

	final AdManager manager;
	
	RefreshTask2(AdManager refreshManager) 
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
		AdManager.prepareFor (manager);
	}
}
