package com.mt.airad;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Settings, banner images and shared state of the SDK. Timers and the main thread share it, so
 * the registered ads and the ad queue are only touched under its lock.
 */
class AdConfig
{
  /**
   * Created on first use by getInstance. There is one per process, shared by every AirAD and by
   * the timer threads.
   */
  private static AdConfig instance = null;

  /** Set by AirAD.setGlobalParameter. */
  static String appId = null;
  static boolean testMode = false;
  /** HTTP timeout of every request, in ms. */
  static int defaultTimeout = 10000;

  static Bitmap bannerBg;
  static Bitmap bannerFg;
  static Bitmap closeButton;
  static Bitmap adCorner;
  static boolean simReady = false;

  /** True while the controller is online. */
  volatile boolean online = false;
  /** The HN of the last ad list, put before each ad's BU and ADDR. */
  volatile String baseUrl = "";
  /** Pause between two online tries, in ms. */
  volatile int retryInterval = 10000;
  /** Time each banner stays on show, in ms. */
  volatile int showInterval = 15000;
  /** LO, LA, P, C and A of the device, sent with each ad request. */
  volatile HashMap<String, String> locationInfo = new HashMap<String, String>();
  /** The banner images that the server names in RL. */
  final String[] imageNames = { "bannerBg", "bannerFg", "closeButton", "adCorner" };

  /**
   * pushAd puts each new AirAD on top. topAd and popAd take the newest, and both give null on an
   * empty stack instead of throwing.
   */
  private final Stack<AirAD> ads = new Stack<AirAD>();
  private LinkedList<HashMap<String, String>> pendingAds = new LinkedList<HashMap<String, String>>();

  private AdConfig()
  { }

  /**
   * Synchronized on the class, so threads racing here still get a single instance.
   */
  static synchronized AdConfig getInstance()
  {
    if (instance == null) {
      instance = new AdConfig();
    }
    return instance;
  }

  synchronized void pushAd(AirAD ad)
  {
    ads.push(ad);
  }

  synchronized AirAD topAd()
  {
    return ads.isEmpty() ? null : ads.peek();
  }

  synchronized AirAD popAd()
  {
    return ads.isEmpty() ? null : ads.pop();
  }

  synchronized void clearAds()
  {
    ads.clear();
  }

  /** Replaces the ad queue with the IDL entries of an ad list. */
  @SuppressWarnings("unchecked")
  synchronized void setPendingAds(List ads)
  {
    // The list is copied, so later changes to the caller's list never reach the queue.
    pendingAds = new LinkedList<HashMap<String, String>>(ads);
  }

  /** The next queued ad, or null when the queue is empty. */
  synchronized HashMap<String, String> popPendingAd()
  {
    // poll gives null on an empty queue where remove would throw.
    return pendingAds.poll();
  }
}
