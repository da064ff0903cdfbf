/*
 * Tests how LocationReporter reports the position and how it reaches the ad request. With a last
 * known GPS location and a geocoder address, the longLat and location requests carry those values,
 * and the following ad request repeats all five fields. With no location, the test expects "0" in
 * each field and no report at all. A further test checks that release ends every refresh timer,
 * even after the controller has gone online twice.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Locale;

import adserver.StubAdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's position is reported and goes with each ad request. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AdTestSupport
{
  @Test
  public void lastKnownLocationIsReportedAndSentWithTheAdRequest() throws Exception
  {
    // The GPS provider is used so lastKnownLocation returns this fix without falling back to the
    // network provider.
    Location location = new Location(LocationManager.GPS_PROVIDER);
    // 116.25 and 39.5 are exact in binary, so String.valueOf prints them exactly as "116.25" and
    // "39.5".
    location.setLongitude(116.25);
    location.setLatitude(39.5);
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

    // The server comes up only once the reporter's Geocoder knows the address; the controller
    // tries again meanwhile.
    int port = URI.create(server.base).getPort();
    // Every online attempt fails while the server is down, so the geocoder can be given its
    // address before any report runs. The port is recorded so the new server listens at the base
    // URL the SDK already uses.
    server.stop();
    startExample();
    Address address = new Address(Locale.CHINA);
    address.setAdminArea("Beijing");
    address.setLocality("Beijing City");
    address.setSubLocality("Haidian");
    // getFromLocation on this shadow returns the given list, and report takes its first entry.
    shadowOf(AdController.getLocationReporter(AdController.getInstance()).geocoder)
        .setFromLocation(Collections.singletonList(address));
    server = new StubAdServer(new File("stubs"), port);

    JSONObject lngLat = request("longLat", 0);
    assertEquals("116.25", lngLat.getString("LO"));
    assertEquals("39.5", lngLat.getString("LA"));
    JSONObject place = request("location", 0);
    assertEquals("Beijing", place.getString("P"));
    assertEquals("Beijing City", place.getString("C"));
    assertEquals("Haidian", place.getString("A"));

    // The ad request carries AdConfig.locationInfo, which report fills from both the
    // longitude/latitude and the place fields.
    JSONObject ad = request("ad", 0);
    assertEquals("116.25", ad.getString("LO"));
    assertEquals("39.5", ad.getString("LA"));
    assertEquals("Beijing", ad.getString("P"));
    assertEquals("Beijing City", ad.getString("C"));
    assertEquals("Haidian", ad.getString("A"));
  }

  @Test
  public void releaseStopsTheRefreshTimersOfEachOnline() throws Exception
  {
    // This baseline is counted before the example starts, so only the SDK's timers can change it.
    long before = timerThreads();
    // CF "2" on the ad list makes the controller go online again, so online #1 and ad #1 show a
    // second refresh has started.
    server.nextCf.put("ad", "2");
    startExample();
    // CF 2 on the ad list goes online again, which starts the refresh anew.
    request("online", 1);
    request("ad", 1);
    AdController.getInstance().release();
    // The count returns to the baseline only once both refresh timers' threads have ended.
    await("the timers stopped", () -> timerThreads() == before);
  }

  private static long timerThreads()
  {
    // java.util.Timer names its threads "Timer-" plus a number and makes them non-daemon by
    // default, so this counts live timers.
    return Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().startsWith("Timer-") && !thread.isDaemon()).count();
  }

  @Test
  public void withoutALocationNothingIsSent() throws Exception
  {
    startExample();
    JSONObject ad = request("ad", 0);
    for (String field : new String[] { "LO", "LA", "P", "C", "A" }) {
      assertEquals("0", ad.getString(field));
    }
    // report returns before any request when lastKnownLocation gives null.
    assertTrue(server.bodies("longLat").isEmpty());
    assertTrue(server.bodies("location").isEmpty());
  }
}
