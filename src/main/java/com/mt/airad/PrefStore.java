package com.mt.airad;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the SDK keeps between starts, in the app's SharedPreferences.
 */
class PrefStore
{
  private final SharedPreferences prefs;

  private PrefStore(Context context)
  {
    prefs = context.getSharedPreferences("airad", Context.MODE_PRIVATE);
  }

  static PrefStore getInstance(Context context)
  {
    // Returns a new object on each call. All of them share the one "airad" file, so a value
    // written through one is read by the others.
    return new PrefStore(context);
  }

  /** A key never stored reads "". */
  String getValue(String key)
  {
    return prefs.getString(key, "");
  }

  void putValue(String key, String value)
  {
    // commit writes synchronously, so the value is on disk when this returns.
    prefs.edit().putString(key, value).commit();
  }
}
