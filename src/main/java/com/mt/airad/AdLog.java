/*
 * Writes all SDK log lines under one tag through android.util.Log, choosing the level by kind.
 * Setup problems and fatal errors are logged as errors, exceptions as warnings, and lifecycle and
 * network notices as info. Most messages are fixed English text; logError and logInfo pass the
 * caller's text through, and others splice in a module, a permission or the configured app id.
 */
package com.mt.airad;

import android.util.Log;

class AdLog
{
  private static String TAG = "airAD";

 
  protected static void logNoActivity()
  {
    Log.e(TAG, "[ Please add the Activity ( \"com.mt.airad.MultiAD\" ) in your AndroidManifest.xml ]");
  }

  protected static void logException(String module)
  {
    Log.w(TAG, "[ AirAD throw an Exception " + module + "]");
  }

  protected static void logClosed()
  {
    Log.i(TAG, "[ airAD closed ]");
  }

  protected static void logMissingPermission(String permission)
  {
    Log.e(TAG, "[ Please add the Permission ( \"" + permission + "\" ) in your AndroidManifest.xml ]");
  }

  protected static void logRequestFailed()
  {
    Log.i(TAG, "[ Ad request failed,please check network connection. ]");
  }

  protected static void logError(String message)
  {
    Log.e(TAG, message);
  }

  protected static void logOnlineFailed()
  {
    Log.i(TAG, "[ Online failed,please check network connection. ]");
  }

  protected static void logInfo(String message)
  {
    Log.i(TAG, message);
  }

  protected static void logStart()
  {
    Log.i(TAG, "[ airAD start! ]");
    // The version is a fixed literal, not read from configuration.
    Log.i(TAG, "[ SDK version is " + "1.2" + " ]");
    Log.i(TAG, "[ Your APPID is " + AdConfig.appId + " ]");
    Log.i(TAG, "[ Technology support, if need, please email to support@vendor.example, Thank you ]");
  }
}
