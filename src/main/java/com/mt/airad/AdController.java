/*
 * Runs the ad lifecycle as a process-wide singleton. The constructor builds the timers and
 * handlers, then init queues a FetchTask on loadTimer so that loadAds performs the online
 * handshake. A CF of "1" starts the ten-minute refresh timer, hands file data to resourceCache and
 * queues an immediate ShowTask on cycleTimer. prepareShow passes the pending WebView to webHandler
 * and queues the next show every config.showInterval ms. Static accessors that take the controller
 * let other classes in the package reach private members, as FetchTask does with refreshAds.
 * release cancels every timer and drops the singleton.
 */
package com.mt.airad;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;

/**
 * ad controller.
 */
class AdController
{
  /**
   * The AirAD given to the first create call; later create calls return the existing instance and
   * ignore their argument.
   */
  private AirAD ad;
  /**
   * Cleared by release, and by loadAds when config is null; after that, create builds a fresh
   * controller.
   */
  private static AdController instance = null;
  /**
   * Daemon timer for ShowTask and PollTask. It is null after restartOnline or release, which turns
   * scheduleShow and scheduleRecycle into no-ops until loadAds makes a new one.
   */
  private Timer cycleTimer = null;
  /**
   * Holds FetchTask and RequestTask. A Timer runs its tasks one at a time, so the online loop and
   * event reports run in sequence off the caller's thread.
   */
  private Timer loadTimer;

  private Timer refreshTimer;
  private AdConfig config;
  private PrefStore prefs;
  private ResourceCache resourceCache;
  private RequestBuilder adRequester;
  private LocationReporter locationReporter;
  private WebView webView;
  /**
   * Set through setWebView and consumed by prepareShow, which resets it to null in every path that
   * reaches a message.
   */
  private WebView pendingWebView = null;

  /**
   * The map last sent to readyHandler by pushCachedMap; showInBanner hands it to the banner
   * together with the WebView.
   */
  private HashMap<String, String> lastResult = null;

  private Handler readyHandler;

  /**
   * statusHandler carries listener events in msg.what, webHandler a WebView or null in msg.obj,
   * readyHandler an ad map in msg.obj, and bannerUpdateHandler an empty message 0.
   */
  protected Handler webHandler;
  protected Handler statusHandler;
  private Handler bannerUpdateHandler;
  /**
   * These values go to statusHandler as msg.what, which AdListenerHandler turns into the
   * listener's call of the same name.
   */
  protected final int adReceived = 1;

  protected final int adReceiveFailed = 2;

  protected final int adClicked = 3;

  protected final int multiAdDismissed = 4;
  /**
   * Created lazily by obtainWebView; it never holds more than two views.
   */
  private Queue<WebView> webViewPool; 

  static RequestBuilder getRequester(AdController controller)
  {
    return controller.adRequester;
  }

  static void showBanner(AdController controller, WebView view)
  {
    controller.showInBanner(view);
  }

  static void handleResult(AdController controller, HashMap<String, String> map)
  {
    controller.handleMap(map);
  }

  static void refreshAds(AdController controller, boolean refresh)
  {
    controller.loadAds(refresh);
  }

  static void pushAd(AdController controller)
  {
    controller.pushCachedMap();
  }

  static void showPending(AdController controller)
  {
    controller.prepareShow();
  }

  static LocationReporter getLocationReporter(AdController controller)
  {
    return controller.locationReporter;
  }

  static AdBannerView getBanner(AdController controller)
  {
    return controller.getBannerView();
  }

  static AirAD getAd(AdController controller)
  {
    return controller.ad;
  }

  static WebView getPendingWebView(AdController controller)
  {
    return controller.pendingWebView;
  }

  static AdConfig getConfig(AdController controller)
  {
    return controller.config;
  }

  static WebView nextWebView(AdController controller)
  {
    return controller.obtainWebView();
  }

  /**
   * With no registered AirAD there is no banner, so the whole controller shuts down instead of
   * dropping just this view.
   */
  private void showInBanner(WebView webView)
  {
    AdBannerView banner = getBannerView();
    if (banner == null)
    {
      release();
      return;
    }
    banner.showAd(webView, lastResult);
  }

  /**
   * CF decides the reaction to a reply: null or "1" does nothing, "2" restarts the online
   * handshake, and any other value releases the controller.
   */
  private void handleCode(String cf)
  {
	if(cf == null || cf.equals("1")){
	}else if(cf.equals("2")){
		restartOnline();
	}else{
		release();
	}
  }

  /**
   * Queued with no delay, but it runs only after any FetchTask already on loadTimer, including a
   * retry loop still sleeping.
   */
  private void scheduleEvent(String endpoint, String id)
  {
    loadTimer.schedule(new RequestTask(this, endpoint, id), 0L);
  }

  /**
   * For replies whose values are all strings; a null map is ignored.
   */
  private void handleMap(HashMap<String, String> map) {
    if (map == null)
    	return;
    handleCode(map.get("CF"));
  }

  /**
   * Runs on the loadTimer thread and recreates cycleTimer if restartOnline cleared it. The loop
   * repeats the online request, sleeping config.retryInterval between attempts. It only gives up,
   * releasing the controller, once every registered AirAD's activity is finishing.
   */
  private void loadAds(boolean reconnect) {
    if (cycleTimer == null) {
      cycleTimer = new Timer(true);
    }
    String appid = AdConfig.appId;

    if (appid == null) {
      AdLog.logError("没有设置APPID！");
      return;
    }

    if ((appid.indexOf(1) != 45) || (appid.indexOf(0) == 49))
    {
      while (true)
      {
        // reconnect is passed unchanged on every attempt, including the retries after each sleep.
        HashMap<String, String> serverState = adRequester.fetchOnlineStatus(reconnect);

        // An empty map means the request or its parsing failed. A non-empty map holds every key in
        // onlineKeys, because fetchOnlineStatus clears the map when any key is missing.
        if (!serverState.isEmpty()) {
          if (serverState.get("MSG") != null) {
            AdLog.logInfo(serverState.get("MSG"));
          }
          // Any CF other than "1", including "2", releases here; only this path starts the refresh
          // timer and showing.
          if (serverState.get("CF").equals("1")) {
            config.online = true;
            startRefreshTimer();
            resourceCache.handleResponse(serverState.get("FV"), serverState.get("RL"), serverState.get("HN"));

            // The first ShowTask runs at 0 ms on the cycleTimer that the top of this method made
            // sure exists.
            scheduleNow();

            // Stored for buildDeviceJson, where a stored "1" makes the next online request send
            // every device field.
            prefs.putValue("NU", serverState.get("NU"));
          } else {
            release();
          }
          return;
        }

        try
        {
          AdLog.logOnlineFailed();

          // An interrupt is swallowed, so the retry simply comes early.
          Thread.sleep(config.retryInterval);
        }     catch (InterruptedException e)
        {
        }

        if (config == null) {
          instance = null;
          return;
        }

        while ((config.topAd() != null) && (config.topAd().activity.isFinishing())) {
          config.popAd();
        }

        if (config.topAd() != null)
        {
          continue;
        }

        release();
        return;
      }
    }

    AdLog.logError("APPID不合法！");
  }

  /**
   * Finished activities are popped first. With a focused window the pending view goes to
   * webHandler and a recycle poll follows in 2000 ms. A pending view with a null tag, or an
   * unfocused window, is sent as null. The next cycle always follows after showInterval ms.
   */
  private void prepareShow()
  {
    while ((config.topAd() != null) && (config.topAd().activity.isFinishing())) {
      config.popAd();
    }

    // Nothing is left to show into, so the controller shuts down instead of rescheduling.
    if (config.topAd() == null) {
      release();
      return;
    }

    if (isWindowFocused()) {
      // A null pending view still produces a message, so webHandler gets a null obj and a recycle
      // poll is still queued.
      if (pendingWebView == null) {
        Message msg = new Message();
        msg.obj = pendingWebView;
        webHandler.sendMessage(msg);
        scheduleRecycle();
      } else if (pendingWebView
        .getTag() != null) {
        Message msg = new Message();
        msg.obj = pendingWebView;
        webHandler.sendMessage(msg);
        scheduleRecycle();
      } else {
        // Clearing first makes msg.obj null, so a view without a tag is never handed on.
        this.pendingWebView = null;

        Message msg = new Message();
        msg.obj = pendingWebView;
        webHandler.sendMessage(msg);

        scheduleRecycle();
      }
    } else {
      // Unlike the focused branches, no recycle poll is queued here.
      this.pendingWebView = null;

      Message msg = new Message();
      msg.obj = pendingWebView;
      webHandler.sendMessage(msg);
    }

    this.pendingWebView = null;

    // The cycle continues even without focus; it stops only once cycleTimer is null or cancelled.
    scheduleShow(config.showInterval);
  }

  /**
   * Runs PollTask 2000 ms after a show; skipped once cycleTimer is null.
   */
  private void scheduleRecycle() {
    if (cycleTimer != null)
      cycleTimer.schedule(new PollTask(this), 2000L);
  }

  private void scheduleNow()
  {
    scheduleShow(0);
  }

  /**
   * Cancelling first keeps a single refresh schedule even when the handshake succeeds again after
   * a restart.
   */
  private void startRefreshTimer() {
    if (refreshTimer != null)
      refreshTimer.cancel();
    refreshTimer = new Timer();
    // First run is immediate, then every 600000 ms (10 minutes). Each call replaces the last Timer.
    refreshTimer.schedule(new RefreshTask(this), 0L, 600000L);
  }

  /**
   * Called last in the constructor, so every field is set before the first FetchTask runs; this
   * first handshake uses reconnect false.
   */
  private void init()
  {
    AdLog.logStart();
    this.resourceCache = ResourceCache.getInstance(ad);

    this.adRequester = new RequestBuilder( ad);

    scheduleLoad(false);
  }

  /**
   * Null before create and after release.
   */
  protected static AdController getInstance() {
    return instance;
  }

  /**
   * Dropping cycleTimer discards the queued show and poll tasks. online stays false until loadAds
   * gets CF "1", and loadAds then builds a new cycleTimer.
   */
  private void restartOnline() {
    if (cycleTimer != null) {
      cycleTimer.cancel();
      cycleTimer = null;
    }
    config.online = false;
    scheduleLoad(true);
  }

  /**
   * timeout is in ms; with cycleTimer null the show is skipped.
   */
  private void scheduleShow(int timeout)
  {
    if (cycleTimer != null)
      cycleTimer.schedule(new ShowTask(this), timeout);
  }

  /**
   * Without window focus nothing is popped or requested. lastResult changes only when a map is
   * actually sent.
   */
  private void pushCachedMap()
  {
    if (isWindowFocused())
    {
      HashMap<String, String> map = fetchValidMap();

      if (map != null) {
        lastResult = map;
        Message msg = new Message();
        msg.obj = map;
        readyHandler.sendMessage(msg);
      }
    }
  }

  /**
   * Same as handleMap, but for the mixed-value map from fetchAdList, so CF is cast.
   */
  private void handleAdMap(HashMap<String, Object> map) {
    if (map == null)
    	return;
    handleCode((String)map.get("CF"));
  }

  /**
   * After release loadTimer is null and nothing is queued.
   */
  private void scheduleLoad(boolean reconnect)
  {
    if (loadTimer != null)
      loadTimer.schedule(new FetchTask(this, reconnect), 0L);
  }

  /**
   * Not synchronized; the first caller's AirAD stays with the controller for its lifetime.
   */
  protected static AdController create(AirAD ad)
  {
    if (instance == null)
      instance = new AdController(ad);
    return instance;
  }

  static WebView setWebView(AdController controller, WebView webView)
  {
    return controller.pendingWebView = webView;
  }

  /**
   * Sends adReceiveFailed when the list request fails or IDL is empty, and adReceived on any
   * non-empty reply.
   * Only CF "1" queues the IDL entries.
   */
  private boolean fetchAdResult()
  {
    // Non-empty means every key in adResponseKeys is present, since fetchAdList clears its map on
    // any parse error.
    HashMap<String, Object> map = adRequester.fetchAdList();

    if (map.isEmpty()) {
      AdLog.logRequestFailed();

      Message msg = new Message();
      msg.what = adReceiveFailed;
      statusHandler.sendMessage(msg);

      return false;
    }

    // adReceived is sent before CF is checked, so a reply with a rejecting CF still counts as
    // received.
    Message msg = new Message();
    msg.what = adReceived;
    statusHandler.sendMessage(msg);

    if (map.get("MSG") != null) {
      AdLog.logInfo((String)map.get("MSG"));
    }

    // An empty IDL still replaces the pending ads and returns true. The listener then sees
    // adReceived followed by adReceiveFailed, and fetchValidMap pops once more.
    if (((String)map.get("CF")).equals("1")) {
      config.baseUrl = ((String)map.get("HN"));
      config.setPendingAds((List) map.get("IDL"));

      if (((List<HashMap<String, Object>>) map.get("IDL")).isEmpty()) {
        Message msg1 = new Message();
        msg1.what = adReceiveFailed;
        statusHandler.sendMessage(msg1);
      }

      return true;
    }

    // Here "2" restarts the handshake and any other value releases.
    handleAdMap(map);
    return false;
  }

  /**
   * Queued ads are used first. The network is asked at most once per call, and only when the queue
   * is empty.
   */
  private HashMap<String, String> fetchValidMap()
  {
    HashMap<String, String> map = config.popPendingAd();

    if (map == null) {
      if (fetchAdResult()) {
        map = config.popPendingAd();
      }
    }
    return map;
  }

  /**
   * False with no registered AirAD, which stops pushCachedMap and sends prepareShow down its
   * unfocused branch.
   */
  private boolean isWindowFocused()
  {
    AirAD ad = config.topAd();
    return ad == null ? false : ad.activity.hasWindowFocus();
  }

  private AdBannerView getBannerView()
  {
    AirAD ad = config.topAd();
    return ad == null ? null : ad.banner;
  }

  /**
   * Keeps at most two WebViews. Once both exist, each call rotates the queue so the two alternate.
   */
  private WebView obtainWebView()
  {
    if (webViewPool == null) {
      webViewPool = new LinkedList<WebView>();
    }

    if (webViewPool.size() < 2) {
      WebView webView = new WebView(ad.activity.getApplicationContext());

      Drawable drawable = new BitmapDrawable(AdConfig.bannerBg);
      webView.setBackgroundDrawable(drawable);

      webView.setVisibility(View.INVISIBLE);

      WebSettings settings = webView.getSettings();
      settings.setSupportZoom(false);
      settings.setJavaScriptEnabled(true);

      webView.setVerticalScrollBarEnabled(false);
      webView.setHorizontalScrollBarEnabled(false);

      webView.setWebViewClient(new PageFinishedClient(this, webView));

      webViewPool.offer(webView);

      this.webView = webView;
    } else {
      this.webView = webViewPool.poll();
      webViewPool.offer(this.webView);
    }

    return this.webView;
  }

  /**
   * Cancels the timers, clears registered ads and drops the singleton. Later schedule calls then
   * become no-ops because the timers are null.
   */
  protected void release()
  {
    AdLog.logClosed();
    if (cycleTimer != null) {
      cycleTimer.cancel();
      cycleTimer = null;
    }

    if (loadTimer != null) {
      loadTimer.cancel();
      loadTimer = null;
    }

    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer = null;
    }
    config.online = false;
    config.clearAds();
    instance = null;
  }

  /**
   * Notifies the listener, then swaps in a new cycleTimer so that pending show and poll tasks are
   * dropped and one show runs after delay ms. The new timer is non-daemon, unlike the
   * constructor's. If cycleTimer is already null, nothing is rescheduled.
   */
  protected void reschedule(int delay)
  {
    Message msg = new Message();
    msg.what = multiAdDismissed;
    statusHandler.sendMessage(msg);

    if (cycleTimer != null) {
      cycleTimer.cancel();
      cycleTimer = new Timer();
      scheduleShow(delay);
    }
  }

  /**
   * Each report is a RequestTask on loadTimer naming an event endpoint that RequestBuilder posts
   * with the ad id.
   */
  protected void reportShowFinished(String id)
  {
    scheduleEvent("adShowFinished", id);
  }

  /**
   * Only signals; the image work happens when bannerUpdateHandler handles message 0.
   */
  protected void updateBannerImages()
  {
    bannerUpdateHandler.sendEmptyMessage(0);
  }

  protected void reportShow(String id)
  {
    scheduleEvent("adShow", id);
  }

  protected void reportBannerShow(String id)
  {
    scheduleEvent("bannerShow", id);
  }
  
  private AdController(AirAD ad) {
		this.ad = ad;
		this.prefs = PrefStore.getInstance(ad.activity);
		this.config = AdConfig.getInstance();
		this.locationReporter = new LocationReporter( ad);
		// Both timers exist before init queues the first fetch; loadTimer is non-daemon and
		// cycleTimer is a daemon.
		this.loadTimer = new Timer();
		this.cycleTimer = new Timer(true);
		this.readyHandler = new UrlLoadHandler(this);
		this.webHandler = new WebHandler(this);
		this.statusHandler = new AdListenerHandler(this);
		this.bannerUpdateHandler = new BannerUpdateHandler(this);
		this.init();
	}

}
