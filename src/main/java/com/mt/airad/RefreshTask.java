package com.mt.airad;

import java.util.TimerTask;

/**
 * Runs on the refreshTimer thread and reports the device's location.
 */
class RefreshTask extends TimerTask
{
  final AdController owner;

  RefreshTask(AdController owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    // Blocks this timer thread while the location requests and the Geocoder run.
    AdController.getLocationReporter(owner).report(owner);
  }
}
