package com.mt.airad;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The protocol's encoding of the request's data field and of the reply: URL-safe Base64 of
 * UTF-8 text.
 */
class StringCodec
{
  static String encode(String text)
  {
    // NO_WRAP keeps the output on one line with no line breaks. URL_SAFE uses - and _ in place of
    // + and /.
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
  }

  /** Malformed input decodes to null. */
  static String decode(String encoded)
  {
    try {
      // Input the decoder rejects throws IllegalArgumentException, and the caller gets null
      // instead.
      return new String(Base64.decode(encoded, Base64.URL_SAFE), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
