package com.mt.airad.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.mt.airad.AirAD;

/**
 * The host app's side, as the README tells it: an activity that shows an AirAD banner and logs
 * what its listener hears.
 */
public class ExampleActivity extends Activity
{
  public static final String TAG = "ExampleActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Set before the AirAD is built. StartTest expects this value as the AI field.
    AirAD.setGlobalParameter("example-app", false);

    AirAD ad = new AirAD(this);
    ad.setAdListener(new AirAD.AdListener() {
      // The tests look up these exact strings in the log.
      public void onAdBannerReceive() { Log.i(TAG, "onAdBannerReceive"); }
      public void onAdBannerReceiveFailed() { Log.i(TAG, "onAdBannerReceiveFailed"); }
      public void onAdBannerClicked() { Log.i(TAG, "onAdBannerClicked"); }
      public void onMultiAdDismiss() { Log.i(TAG, "onMultiAdDismiss"); }
    });

    LinearLayout layout = new LinearLayout(this);
    layout.addView(ad);
    setContentView(layout);
  }
}
