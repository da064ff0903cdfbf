package com.mt.airad;

import java.util.TimerTask;

/**
 * Runs loadAds on the loadTimer thread. reconnect becomes the flag passed to the online request.
 */
class FetchTask extends TimerTask
{
  final boolean reconnect;
  final AdController owner;

  FetchTask(AdController owner, boolean reconnect)
  {
    this.owner = owner;
    this.reconnect = reconnect;
  }

  @Override
public void run()
  {
    AdController.refreshAds(owner, reconnect);
  }
}
