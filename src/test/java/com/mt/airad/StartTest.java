/*
 * Tests the start from a new AirAD to the drawn banner. The first start's online request carries
 * every device field, the four images are downloaded into files, and the banner shows those
 * bitmaps. A second start with the same FV reuses the files without downloading. Other tests check
 * that a missing app ID sends nothing, that CF "0" on online closes the controller, and that
 * failures are retried until online or until the host activity finishes.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.mt.airad.example.ExampleActivity;

import java.io.File;

import adserver.StubAdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The start, from AirAD to the banner's images. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AdTestSupport
{
  /**
   * These are the 16 keys DeviceInfo.collectParams puts in the online request.
   */
  private static final String[] FIELDS = { "AI", "SID", "SV", "SA", "FV", "CA",
      "SH", "SW", "AN", "AV", "D", "SM", "O", "SY", "V", "PN" };

  private long imageDownloads()
  {
    // Each image download shows up as a GET under /img/ in the server's records, so four means one
    // download per image.
    return server.records.stream().filter(r -> r.startsWith("GET /img/")).count();
  }

  @Test
  public void goesOnlineAndDrawsTheServersImages() throws Exception
  {
    Context context = RuntimeEnvironment.getApplication();
    // Setting the Android ID, the SIM operator and the operator name makes SID, SM and O
    // non-empty.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setSimOperator("46000");
    shadowOf(telephony).setNetworkOperatorName("Stand-in Mobile");
    // Robolectric's network has no type name, which a device's has.
    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // This sets the private type name so getTypeName returns a value and CA is non-empty.
    ReflectionHelpers.setField(connectivity.getActiveNetworkInfo(), "mTypeName", "MOBILE");

    ActivityController<ExampleActivity> first = startExample();
    JSONObject online = request("online", 0);
    // For each field, the value is empty exactly when the field is FV, since PrefStore has never
    // stored one.
    for (String field : FIELDS) {
      // FV is the resource version kept from an earlier start: none yet.
      assertEquals(field, field.equals("FV"), online.getString(field).isEmpty());
    }
    assertEquals("example-app", online.getString("AI"));
    assertEquals("com.mt.airad", online.getString("PN"));

    // handleResponse assigns adCorner last of the four images, so once it is set the other three
    // are set as well.
    await("the images", () -> AdConfig.adCorner != null && imageDownloads() == 4);
    for (String name : AdConfig.getInstance().imageNames) {
      // saveFiles writes each image as airad_<name>.png in the app's files directory.
      assertTrue(name, new File(context.getFilesDir(), "airad_" + name + ".png").isFile());
    }
    AdBannerView banner = AdController.getBanner(AdController.getInstance());
    // Child 0 is the background image and the last child is the top image, with ad web views
    // between them.
    ImageView background = (ImageView) banner.getChildAt(0);
    ImageView top = (ImageView) banner.getChildAt(banner.getChildCount() - 1);
    // The banner is redrawn after the images arrive, not within this call, so the test waits for
    // the top image to hold bannerFg.
    await("the banner redrawn", () -> ((BitmapDrawable) top.getDrawable()) != null
        && ((BitmapDrawable) top.getDrawable()).getBitmap() == AdConfig.bannerFg);
    assertSame(AdConfig.bannerBg, ((BitmapDrawable) background.getDrawable()).getBitmap());

    // A second start with the same resource version takes the kept files, and its online
    // request leaves out the device fields that did not change.
    first.pause().stop().destroy();
    // adCorner is cleared so the wait below sees the second start assign it again.
    AdController.getInstance().release();
    AdConfig.adCorner = null;
    startExample();
    JSONObject again = request("online", 1);
    // FV was stored after the first start's successful download, so it now equals the server's
    // version.
    assertEquals(StubAdServer.VERSION, again.getString("FV"));
    assertFalse(again.has("SH"));
    await("the kept images", () -> AdConfig.adCorner != null);
    // The count stays at 4 because the FV matches and all four files decode, so handleResponse
    // downloads nothing.
    assertEquals(4, imageDownloads());
  }

  @Test
  public void withoutAnAppIdNothingIsSent() throws Exception
  {
    // With a null app ID, the test expects the server to record no request at all within 500 ms.
    AirAD.setGlobalParameter(null, false);
    new AirAD(Robolectric.buildActivity(android.app.Activity.class).setup().get());
    sleep(500);
    assertTrue(server.records.isEmpty());
  }

  @Test
  public void refusedOnlineClosesTheController() throws Exception
  {
    server.nextCf.put("online", "0");
    startExample();
    request("online", 0);
    await("the controller closed", () -> AdController.getInstance() == null);
    // A null top ad means the closed controller also emptied the registered ads.
    assertNull(AdConfig.getInstance().topAd());
  }

  @Test
  public void serverErrorsAreRetriedUntilOnline() throws Exception
  {
    // The first two online requests fail. The third, index 2, succeeds and leads to the first ad
    // request.
    server.failures.put("online", 2);
    startExample();
    request("online", 2);
    request("ad", 0);
  }

  @Test
  public void unreachableServerIsRetriedWhileTheActivityLives() throws Exception
  {
    server.stop();
    ActivityController<ExampleActivity> host = startExample();
    // With retryInterval at 200 ms, two "[ Online failed" log lines show that the controller has
    // retried at least once.
    await("two tries", () -> ShadowLog.getLogsForTag("airAD").stream()
        .filter(log -> log.msg.startsWith("[ Online failed")).count() >= 2);
    assertNotNull(AdController.getInstance());
    // Finishing the host activity makes the controller stop retrying and clear its instance.
    host.get().finish();
    await("the retries given up", () -> AdController.getInstance() == null);
  }
}
