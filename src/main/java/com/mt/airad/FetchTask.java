package com.mt.airad;

import java.util.TimerTask;

/**
 * Runs loadAds on the loadTimer thread. refresh becomes the flag passed to the online request.
 */
class FetchTask extends TimerTask
{
  final boolean refresh;
  final AdController owner;

  FetchTask(AdController owner, boolean refresh)
  {
    this.owner = owner;
    this.refresh = refresh;
  }

  @Override
public void run()
  {
    AdController.refreshAds(owner, refresh);
  }
}
