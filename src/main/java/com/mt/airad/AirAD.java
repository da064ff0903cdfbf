package com.mt.airad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.RelativeLayout;

import java.util.Arrays;

/**
 * The banner view a host app puts in its activity. The first AirAD starts the SDK: it goes
 * online, rotates the server's ads and tells the listener of them.
 */
public class AirAD extends RelativeLayout
{
  /** Events of the ads of this view, told on the main thread. */
  public interface AdListener
  {
    void onAdBannerReceive();

    void onAdBannerReceiveFailed();

    void onAdBannerClicked();

    void onMultiAdDismiss();
  }

  /**
   * These permissions are only checked and logged. A missing one is never requested here.
   */
  private static final String[] PERMISSIONS = { Manifest.permission.INTERNET,
      Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION };

  /**
   * Static, so the check runs once per process: only for the first AirAD, whatever activity later
   * ones sit in.
   */
  private static boolean manifestChecked = false;

  Activity activity;
  AdBannerView banner;
  AdController manager;
  AdListener adListener;

  public AirAD(Context context)
  {
    super(context);
    // The context must be an Activity. Any other Context fails this cast with ClassCastException.
    activity = (Activity) context;
    checkManifest();
    banner = new AdBannerView(activity, this);
    // Pushed before the controller is created, so this view is already in AdConfig's stack when
    // AdController.create runs.
    AdConfig.getInstance().pushAd(this);
    manager = AdController.create(this);
  }

  public static void setGlobalParameter(String appId, boolean testMode)
  {
    // Static, and read by DeviceInfo for each online request. Set it before the first AirAD, or
    // its request carries an empty AI.
    AdConfig.appId = appId;
    AdConfig.testMode = testMode;
  }

  public void setAdListener(AdListener listener)
  {
    adListener = listener;
  }

  /** Logs once what the host's manifest lacks: the MultiAD activity and each permission. */
  private void checkManifest()
  {
    if (manifestChecked) {
      return;
    }
    manifestChecked = true;
    try {
      PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
          PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
      boolean declared = false;
      if (info.activities != null) {
        for (ActivityInfo activityInfo : info.activities) {
          // The |= keeps a match once one is found. Names are compared in full against MultiAD's
          // class name.
          declared |= MultiAD.class.getName().equals(activityInfo.name);
        }
      }
      if (!declared) {
        AdLog.logNoActivity();
      }
      for (String permission : PERMISSIONS) {
        // With no uses-permission in the manifest this array is null, and every permission is
        // logged as missing.
        if (info.requestedPermissions == null
            || !Arrays.asList(info.requestedPermissions).contains(permission)) {
          AdLog.logMissingPermission(permission);
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      AdLog.logException(":package");
    }
  }
}
