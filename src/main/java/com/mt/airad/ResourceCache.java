package com.mt.airad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the banner images that the server names in RL as files of the app, and downloads them
 * again only when the server's resource version (FV) changes or a file is missing.
 */
class ResourceCache
{
  private final AirAD ad;
  private final Context context;

  private ResourceCache(AirAD ad)
  {
    this.ad = ad;
    this.context = ad.activity.getApplicationContext();
  }

  static ResourceCache getInstance(AirAD ad)
  {
    return new ResourceCache(ad);
  }

  /**
   * Puts the images of version fv in AdConfig and has the banner redrawn. RL maps each image
   * name to its path under hn. A failed download keeps the old images and the old FV.
   */
  void handleResponse(String fv, String rl, String hn)
  {
    String[] names = AdConfig.getInstance().imageNames;
    PrefStore prefs = PrefStore.getInstance(context);
    // Files already on disk are loaded first. They are used when no download is needed or a
    // download fails.
    HashMap<String, Bitmap> images = loadFiles(names);

    // A download happens when FV differs from the saved one or any of the four files is missing or
    // won't decode. For example, three good files out of four trigger a download even under an
    // unchanged FV.
    if (!fv.equals(prefs.getValue("FV")) || images.size() < names.length) {
      HashMap<String, String> urls = new HashMap<String, String>();
      try {
        JSONObject paths = new JSONObject(rl);
        for (String name : names) {
          // Names absent from RL are not downloaded, and extra entries in RL are ignored.
          if (paths.has(name)) {
            // hn is prefixed as it is, with no separator added: hn "a/" and path "b.png" give
            // "a/b.png".
            urls.put(name, hn + paths.getString(name));
          }
        }
      } catch (JSONException e) {
        // Malformed RL means nothing is downloaded, so the check below fails and FV stays as it
        // was.
        urls.clear();
      }

      HashMap<String, Bitmap> downloaded = AdHttpClient.getInstance(ad).downloadBitmaps(urls);
      // All or nothing: the new images count only when every URL gave a bitmap and every file was
      // written. Otherwise the next call tries again.
      if (!urls.isEmpty() && downloaded.size() == urls.size() && !downloaded.containsValue(null)
          && saveFiles(downloaded)) {
        // FV is written only after every file has been saved.
        prefs.putValue("FV", fv);
        images.putAll(downloaded);
      }
    }

    // Only the images at hand replace the statics. A missing one keeps whatever bitmap an earlier
    // call set.
    if (images.containsKey("bannerBg")) AdConfig.bannerBg = images.get("bannerBg");
    if (images.containsKey("bannerFg")) AdConfig.bannerFg = images.get("bannerFg");
    if (images.containsKey("closeButton")) AdConfig.closeButton = images.get("closeButton");
    if (images.containsKey("adCorner")) AdConfig.adCorner = images.get("adCorner");

    AdController controller = AdController.getInstance();
    // With no controller yet, the images simply stay in AdConfig.
    if (controller != null) {
      controller.updateBannerImages();
    }
  }

  private File file(String name)
  {
    // For example, "bannerBg" is kept as airad_bannerBg.png in the app's files directory.
    return new File(context.getFilesDir(), "airad_" + name + ".png");
  }

  private HashMap<String, Bitmap> loadFiles(String[] names)
  {
    HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
    for (String name : names) {
      // A file that exists but does not decode counts as missing.
      Bitmap bitmap = file(name).exists() ? BitmapFactory.decodeFile(file(name).getPath()) : null;
      if (bitmap != null) {
        images.put(name, bitmap);
      }
    }
    return images;
  }

  private boolean saveFiles(HashMap<String, Bitmap> images)
  {
    try {
      for (String name : images.keySet()) {
        // The finally closes each file even when compress throws.
        FileOutputStream out = new FileOutputStream(file(name));
        try {
          // PNG is lossless, so the quality value of 100 has no effect.
          images.get(name).compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
          out.close();
        }
      }
      return true;
    } catch (IOException e) {
      AdLog.logException(":images");
      // The first failing file stops the loop. Files written before it in this batch stay
      // overwritten.
      return false;
    }
  }
}
