/*
 * Builds the field map of the online request from the app, the device and AdConfig. Each field the
 * device can't supply becomes "" through text(). As a side effect, each call also rewrites the
 * shared AdConfig.simReady flag. The map uses the short keys the server expects, 16 in all.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.HashMap;

/**
 * Collects the fields of the online request from the app, the device and AdConfig.
 */
class DeviceInfo
{
  private final Activity activity;

  DeviceInfo(AirAD ad)
  {
    activity = ad.activity;
  }

  /** Every ad and device field of the online request; a value the device lacks is "". */
  HashMap<String, String> collectParams()
  {
    HashMap<String, String> params = new HashMap<String, String>();
    TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    // simReady is true only when the telephony service exists and the SIM reports READY. It is
    // overwritten on every call.
    AdConfig.simReady = telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;

    params.put("AI", text(AdConfig.appId));
    params.put("SID", text(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
    params.put("SV", "1.2");
    params.put("SA", AdConfig.testMode ? "1" : "0");
    // PrefStore answers "" for a key never stored, so the first start sends an empty FV.
    // ResourceCache stores FV only after all images are downloaded and saved.
    params.put("FV", PrefStore.getInstance(activity).getValue("FV"));
    params.put("CA", connectionType());

    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
    params.put("SH", String.valueOf(dm.heightPixels));
    params.put("SW", String.valueOf(dm.widthPixels));
    PackageManager pm = activity.getPackageManager();
    // loadLabel returns a CharSequence, which is why text() takes CharSequence rather than String.
    params.put("AN", text(activity.getApplicationInfo().loadLabel(pm)));
    String version = "";
    try {
      // versionName may be null, which text() turns into "". A NameNotFoundException leaves the ""
      // set above.
      version = pm.getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    params.put("AV", text(version));
    params.put("D", text(Build.MODEL));
    params.put("SM", telephony == null ? "" : text(telephony.getSimOperator()));
    params.put("O", telephony == null ? "" : text(telephony.getNetworkOperatorName()));
    params.put("SY", "android");
    params.put("V", text(Build.VERSION.RELEASE));
    // The package name is put as is, without text(), unlike most other fields.
    params.put("PN", activity.getPackageName());
    return params;
  }

  private String connectionType()
  {
    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Both a missing ConnectivityManager and no active network give CA "".
    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
    return info == null ? "" : text(info.getTypeName());
  }

  private static String text(CharSequence value)
  {
    return value == null ? "" : value.toString();
  }
}
