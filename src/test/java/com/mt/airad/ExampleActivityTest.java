/*
 * Drives the example host app against the local ad server. The tests act as the browser engine by
 * calling onPageFinished on a banner web view's client. They then check which web view is visible
 * in the banner, the bodies of the bannerShow reports and the listener calls the example app logs.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Banner rotation, through the example host app: the ads of the list take turns in the banner.
 * The test plays the browser engine, which Robolectric's WebView lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest extends AdTestSupport
{
  /**
   * A view counts as on show only while it is a child of the controller's banner and VISIBLE. A
   * view hidden by BannerLoader or detached fails this.
   */
  private boolean onShow(WebView view)
  {
    AdBannerView banner = AdController.getBanner(AdController.getInstance());
    return view.getParent() == banner && view.getVisibility() == View.VISIBLE;
  }

  @Test
  public void bannerShowsEachAdInTurn() throws Exception
  {
    startExample();
    WebView first = finishNextBanner(server.base + "pages/banner.html?ad=101");
    // The show report follows the finished page, so the first bannerShow body must carry ID 101.
    await("the first ad on show", () -> onShow(first));
    assertEquals("101", request("bannerShow", 0).getString("ID"));
    assertTrue(listenerCalls().contains("onAdBannerReceive"));

    WebView second = finishNextBanner(server.base + "pages/banner.html?ad=102");
    // BannerLoader.load hides the older web view when it shows the newest one, so both conditions
    // must hold before the next assertion.
    await("the second ad on show", () -> onShow(second) && first.getVisibility() != View.VISIBLE);
    assertNotSame(first, second);
    assertEquals("102", request("bannerShow", 1).getString("ID"));
  }

  @Test
  public void emptyListIsAFailureAndShowsNothing() throws Exception
  {
    server.inventory = "[]";
    startExample();
    await("the failure", () -> listenerCalls().contains("onAdBannerReceiveFailed"));
    AdBannerView banner = AdController.getBanner(AdController.getInstance());
    // Two children means only the background and top images; no ad web view was ever attached.
    assertEquals(2, banner.getChildCount());
  }

  @Test
  public void pageThatNeverFinishedIsNotShown() throws Exception
  {
    startExample();
    String url = server.base + "pages/banner.html?ad=101";
    WebView view = awaitBannerPage(url);
    // The controller has moved on to another pending web view while this page never finished.
    await("the turn passed", () -> AdController.getPendingWebView(AdController.getInstance()) != view);
    assertTrue(view.getParent() == null || view.getVisibility() != View.VISIBLE);
    // awaitReports sends one "barrier" bannerShow of its own, so a count of 1 means the unfinished
    // page sent no show report.
    awaitReports();
    assertEquals(1, server.bodies("bannerShow").size());
  }

  @Test
  public void reportRepliesSteerTheController() throws Exception
  {
    startExample();
    request("online", 0);
    // CF "2" on a report reply sends the controller online again, which the second online request
    // proves.
    server.nextCf.put("bannerShow", "2");
    AdController.getInstance().reportBannerShow("101");
    request("online", 1);

    // CF "0" closes the controller and empties the registered ads.
    server.nextCf.put("bannerShow", "0");
    AdController.getInstance().reportBannerShow("101");
    await("the controller closed", () -> AdController.getInstance() == null);
    assertNull(AdConfig.getInstance().topAd());
  }
}
