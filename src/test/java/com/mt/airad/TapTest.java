/*
 * Tests what tapping a shown banner does, with Robolectric running the example host against the
 * stub ad server. Each test has the server offer one ad, starts the host, waits for the banner to
 * show, then clicks it. tap keeps the host activity in a field so the test can read the intent it
 * started afterwards. openFullScreenAd builds on tap to bring up MultiAD. Reports are checked
 * through the server's recorded request bodies, and listener callbacks through listenerCalls.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.mt.airad.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The banner's tap runs the ad's action; MultiAD shows a full-screen ad. */
@RunWith(RobolectricTestRunner.class)
public class TapTest extends AdTestSupport
{
  private ExampleActivity host;

  /** Starts the example with the given ad on show, and taps the banner. */
  private void tap(String id) throws Exception
  {
    host = startExample().get();
    WebView view = finishNextBanner(server.base + "pages/banner.html?ad=" + id);
    // The click only counts once the WebView is visible and at least one bannerShow request has
    // reached the server.
    await("the ad on show", () -> view.getVisibility() == View.VISIBLE && server.bodies("bannerShow").size() > 0);
    AdBannerView banner = AdController.getBanner(AdController.getInstance());
    // Clicks the banner's last child, which must be the ad on show for the tap to land.
    banner.getChildAt(banner.getChildCount() - 1).performClick();
    await("the tap told", () -> listenerCalls().contains("onAdBannerClicked"));
  }

  private ActivityController<MultiAD> openFullScreenAd() throws Exception
  {
    serveOnly("101");
    tap("101");
    // getNextStartedActivity takes the intent off the shadow's queue, so each started activity can
    // be read only once.
    Intent intent = shadowOf(host).getNextStartedActivity();
    assertEquals(MultiAD.class.getName(), intent.getComponent().getClassName());
    assertEquals("101", intent.getStringExtra("adID"));
    return Robolectric.buildActivity(MultiAD.class, intent).setup();
  }

  /**
   * Searches depth-first and returns the first ImageButton found, or null. A view that is not a
   * ViewGroup stops the loop at once.
   */
  private static ImageButton closeButton(View view)
  {
    if (view instanceof ImageButton) {
      return (ImageButton) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      ImageButton found = closeButton(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void browserAdOpensItsAddressAndIsReported() throws Exception
  {
    serveOnly("105");
    tap("105");
    Intent intent = shadowOf(host).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(server.base + "pages/landing.html", intent.getDataString());
    assertEquals("105", request("adShow", 0).getString("ID"));
  }

  @Test
  public void fullScreenAdShowsItsPageAndClosesWithItsButton() throws Exception
  {
    ActivityController<MultiAD> full = openFullScreenAd();
    WebView page = MultiAD.getWebView(full.get());
    String url = server.base + "pages/full.html";
    assertEquals(url, shadowOf(page).getLastLoadedUrl());
    ImageButton close = closeButton(full.get().getWindow().getDecorView());
    // The close button stays hidden until the ad's page has finished loading.
    assertTrue(close.getVisibility() != View.VISIBLE);

    // Calling the client's onPageFinished directly stands for the page load ending.
    shadowOf(page).getWebViewClient().onPageFinished(page, url);
    assertEquals(View.VISIBLE, close.getVisibility());
    assertEquals("101", request("adShow", 0).getString("ID"));

    close.performClick();
    await("the ad closed", () -> full.get().isFinishing());
    // adShowFinished is checked only after the activity has gone through pause, stop and destroy.
    full.pause().stop().destroy();
    assertEquals("101", request("adShowFinished", 0).getString("ID"));
    await("the dismissal told", () -> listenerCalls().contains("onMultiAdDismiss"));
  }

  @Test
  public void fullScreenAdClosedBeforeItsPageReportsNothing() throws Exception
  {
    ActivityController<MultiAD> full = openFullScreenAd();
    // Back is pressed before onPageFinished has run, so the page never counts as shown.
    full.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    await("the ad closed", () -> full.get().isFinishing());
    full.pause().stop().destroy();
    // The empty lists are checked only after awaitReports returns.
    awaitReports();
    assertTrue(server.bodies("adShow").isEmpty());
    assertTrue(server.bodies("adShowFinished").isEmpty());
  }

  @Test
  public void adWithoutAddressDoesNothing() throws Exception
  {
    // Serves a single ad, 201, whose AU SUB and BODY are empty strings, so its tap has no address
    // to open.
    server.inventory = "[{\"ID\":\"201\",\"AA\":\"4\",\"BT\":\"0\",\"BU\":\"pages/banner.html?ad=201\","
        + "\"AU\":{\"SUB\":\"\",\"BODY\":\"\"}}]";
    tap("201");
    assertNull(shadowOf(host).getNextStartedActivity());
    awaitReports();
    assertTrue(server.bodies("adShow").isEmpty());
  }

  @Test
  public void callNeedsASim() throws Exception
  {
    TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.TELEPHONY_SERVICE);
    // With no SIM, tapping ad 102 must start no activity and send no adShow report.
    shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
    serveOnly("102");
    tap("102");
    assertNull(shadowOf(host).getNextStartedActivity());
    awaitReports();
    assertTrue(server.bodies("adShow").isEmpty());
  }
}
