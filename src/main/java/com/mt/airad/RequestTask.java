package com.mt.airad;

import java.util.TimerTask;

/**
 * Reports an event of the ad with the given ID to the endpoint on the loadTimer thread, and hands
 * the reply's CF to the controller.
 */
class RequestTask extends TimerTask
{
  final AdController owner;
  final String endpoint;
  final String id;

  RequestTask(AdController owner, String endpoint, String id)
  {
    this.owner = owner;
    this.endpoint = endpoint;
    this.id = id;
  }

  @Override
  public void run()
  {
    // Runs on loadTimer, whose single thread sends the reports one at a time, in the order they
    // were scheduled.
    AdController.handleResult(owner, AdController.getRequester(owner).fetchAdStatus(endpoint, id));
  }
}
