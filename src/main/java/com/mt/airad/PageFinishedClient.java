package com.mt.airad;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tags a banner web view once its page has finished; the controller shows only a tagged view.
 */
class PageFinishedClient extends WebViewClient
{
  final AdController controller;
  final WebView webView;

  PageFinishedClient(AdController controller, WebView webView)
  {
    this.controller = controller;
    this.webView = webView;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    // Cleared when a new page starts, so a view that is reloading does not count as ready from its
    // old finish.
    webView.setTag(null);
  }

  @Override
  public void onPageFinished(WebView view, String url)
  {
    // The finished URL becomes the tag. A non-null tag marks the view as ready.
    webView.setTag(url);
  }
}
