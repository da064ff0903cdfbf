package com.mt.airad;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Shows and hides the ad web views of a banner. The banner's first child is its background
 * image and its last the top image; the web views lie between them, the newest just below the
 * top image.
 */
class BannerLoader
{
  BannerLoader(Activity activity)
  { }

  /** Hides the ad the banner shows, leaving the background image. */
  void load(Activity activity, AdBannerView banner)
  {
    // The bounds skip the first and last children, so the background and top images stay visible.
    for (int i = 1; i < banner.getChildCount() - 1; i++) {
      hide(banner.getChildAt(i));
    }
  }

  /** Shows the web view just attached and hides the older one; only an animated GIF skips the fade. */
  void load(Activity activity, AdBannerView banner, boolean needGif)
  {
    // The newest web view sits just below the top image. For example, 4 children give index 2.
    int newest = banner.getChildCount() - 2;
    for (int i = 1; i < newest; i++) {
      hide(banner.getChildAt(i));
    }

    View view = banner.getChildAt(newest);
    view.setVisibility(View.VISIBLE);
    if (!needGif) {
      AlphaAnimation fade = new AlphaAnimation(0, 1);
      // Fades from transparent to opaque over 500 ms.
      fade.setDuration(500);
      view.startAnimation(fade);
    }
  }

  private void hide(View view)
  {
    // Stops a fade that is still running before the view is hidden.
    view.clearAnimation();
    view.setVisibility(View.INVISIBLE);
  }
}
