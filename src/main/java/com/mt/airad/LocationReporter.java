package com.mt.airad;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Reports the device's last known location to the server and keeps it in AdConfig.locationInfo,
 * which each ad request sends.
 */
class LocationReporter
{
  private final Activity activity;
  /**
   * getFromLocation on this Geocoder blocks. report therefore runs on the refreshTimer thread,
   * never on the main one.
   */
  final Geocoder geocoder;

  LocationReporter(AirAD ad)
  {
    this.activity = ad.activity;
    this.geocoder = new Geocoder(ad.activity);
  }

  /**
   * Sends LO/LA, then the province, city and area (P/C/A) that the Geocoder finds there, and
   * hands each reply to the controller. Without a known location nothing is sent.
   */
  void report(AdController controller)
  {
    Location location = lastKnownLocation();
    if (location == null) {
      return;
    }
    RequestBuilder requester = AdController.getRequester(controller);
    HashMap<String, String> info = new HashMap<String, String>();

    HashMap<String, String> lngLat = new HashMap<String, String>();
    lngLat.put("LO", String.valueOf(location.getLongitude()));
    lngLat.put("LA", String.valueOf(location.getLatitude()));
    // info gathers both groups, so locationInfo is replaced only once, at the end.
    info.putAll(lngLat);
    // The coordinates go out even when the Geocoder fails afterwards. Each reply goes to
    // handleResult like any other.
    AdController.handleResult(controller, requester.fetchLongLat(lngLat));

    try {
      List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      // Only one address is asked for, and only the first is used.
      if (addresses != null && !addresses.isEmpty()) {
        Address address = addresses.get(0);
        HashMap<String, String> place = new HashMap<String, String>();
        place.put("P", text(address.getAdminArea()));
        place.put("C", text(address.getLocality()));
        place.put("A", text(address.getSubLocality()));
        info.putAll(place);
        AdController.handleResult(controller, requester.fetchLocation(place));
      }
    } catch (IOException e) {
      // After an IOException, info holds only LO and LA, so P, C and A drop out of later ad
      // requests.
      AdLog.logException(":location");
    }
    // Reached only when a location exists. Without one, the previous locationInfo stays.
    AdConfig.getInstance().locationInfo = info;
  }

  /** The last location from GPS, else from the network; null when neither knows one. */
  private Location lastKnownLocation()
  {
    LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    try {
      Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      // GPS wins whenever it has any fix, even one older than the network's.
      return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    } catch (SecurityException e) {
      // Without a location permission the call throws. It is logged and treated as no location.
      AdLog.logMissingPermission("android.permission.ACCESS_FINE_LOCATION");
      return null;
    }
  }

  private static String text(String value)
  {
    // An address part the Geocoder lacks is sent as "".
    return value == null ? "" : value;
  }
}
