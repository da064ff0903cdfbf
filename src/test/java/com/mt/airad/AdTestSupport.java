package com.mt.airad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.mt.airad.example.ExampleActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.StubAdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the stand-in ad server for each test, points the SDK at it, and closes the SDK after.
 * The SDK's timers are real threads, so waiting runs the paused main looper meanwhile.
 */
abstract class AdTestSupport
{
  StubAdServer server;

  @Before
  public void startServer() throws Exception
  {
    ShadowLog.stream = System.out;
    server = new StubAdServer(new File("stubs"), 0);
    System.setProperty("airad.server", server.base);
    // Shortened from 15000 and 10000 ms, so turns and retries fit well inside the 15 s limit of
    // await.
    AdConfig.getInstance().showInterval = 4000;
    AdConfig.getInstance().retryInterval = 200;
  }

  @After
  public void stopServer()
  {
    AdController controller = AdController.getInstance();
    if (controller != null) {
      // Released before the server stops, so the timers send nothing further.
      controller.release();
    }
    server.stop();
    // A request under way when the timers were cancelled may still fill the shared queue.
    sleep(300);
    // AdConfig is a process-wide singleton that outlives each test, so its queue, location and
    // adCorner are reset for the next test.
    AdConfig.getInstance().setPendingAds(new ArrayList<Object>());
    AdConfig.getInstance().locationInfo = new HashMap<String, String>();
    AdConfig.adCorner = null;
  }

  /** The example host app, started and focused. */
  ActivityController<ExampleActivity> startExample()
  {
    return Robolectric.buildActivity(ExampleActivity.class).setup().windowFocusChanged(true);
  }

  void await(String what, BooleanSupplier condition)
  {
    // Each wait is capped at 15 s. The test fails instead of hanging.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      // Runs the messages the timer threads posted to the main looper. Robolectric's paused looper
      // never runs them on its own.
      shadowOf(Looper.getMainLooper()).idle();
      sleep(20);
    }
    // One last idle after the condition holds, so messages posted meanwhile run before the test
    // checks anything.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void sleep(long millis)
  {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // An interrupt becomes a test failure instead of an early wake that goes unnoticed.
      throw new AssertionError(e);
    }
  }

  /** Waits for the request to the endpoint with the given index, and returns its data. */
  JSONObject request(String endpoint, int index) throws Exception
  {
    // index counts from 0, so this waits for index + 1 bodies.
    await(endpoint + " #" + index, () -> server.bodies(endpoint).size() > index);
    return new JSONObject(server.bodies(endpoint).get(index));
  }

  /**
   * Waits until every report sent before now has reached the server: the reports go out one by
   * one on the controller's loadTimer, so they come before this one.
   */
  void awaitReports()
  {
    int before = server.bodies("bannerShow").size();
    // "barrier" is an ID no ad has, and its report only marks the end of the queue. The barrier
    // itself adds one bannerShow body.
    AdController.getInstance().reportBannerShow("barrier");
    await("barrier report", () -> server.bodies("bannerShow").size() > before);
  }

  /** Waits until the controller loads the page into its pending web view, and returns the view. */
  WebView awaitBannerPage(String url)
  {
    await("banner page " + url, () -> {
      WebView view = AdController.getPendingWebView(AdController.getInstance());
      // Compares the URL loaded last, so an earlier load into the same view does not count.
      return view != null && url.equals(shadowOf(view).getLastLoadedUrl());
    });
    return AdController.getPendingWebView(AdController.getInstance());
  }

  /** Plays the browser engine for the next banner: its page finishes. Returns the web view. */
  WebView finishNextBanner(String url)
  {
    WebView view = awaitBannerPage(url);
    // Robolectric's WebView never finishes a page by itself, so the test calls the client the view
    // holds.
    shadowOf(view).getWebViewClient().onPageFinished(view, url);
    return view;
  }

  List<String> listenerCalls()
  {
    List<String> calls = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
      // ExampleActivity logs each listener call under its TAG, with the method name as the
      // message.
      calls.add(item.msg);
    }
    return calls;
  }

  /** The stub's inventory with only the ad of the given ID. */
  void serveOnly(String id) throws Exception
  {
    JSONArray all = new JSONArray(server.inventory);
    for (int i = 0; i < all.length(); i++) {
      // If no ad has the ID, the inventory stays unchanged.
      if (all.getJSONObject(i).getString("ID").equals(id)) {
        server.inventory = new JSONArray().put(all.getJSONObject(i)).toString();
      }
    }
  }
}
