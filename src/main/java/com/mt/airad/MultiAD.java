/*
 * Full-screen activity that shows an ad page in a WebView. onCreate builds the web view with a
 * progress bar laid over it, a close button that starts invisible and a corner image, then loadAd
 * loads the URL from the "adURL" extra and slides the root layout into view. Helper listener
 * classes reach its private state through the static accessors. Closing goes through closeAd,
 * which stops loading and slides the layout down; the end of that animation finishes the activity.
 * progressBar and progressDismissed together record whether a page finished loading:
 * hideProgressBar reports a show, and onDestroy reports the show finished only if the bar was
 * hidden that way, then asks the controller to reschedule.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * This class encapsulates all the logic behind displaying multi-ads on a
 * full-screen webview. On creation, the ad's URL specified through intent
 * is passed on to a WebView instance, which is destroyed together with
 * the activity.
 * 
 * MultiAD provides the following methods for use by other classes.
 * 
 *  <ul>
 *  	<li><code>loadAd</code></li>
 *  </ul>
 *
 * 
 */
public class MultiAD extends Activity  
implements Animation.AnimationListener
{
	/**
	 * Ad ID from the "adID" intent extra, passed to reportShow and reportShowFinished.
	 */
	private String adId = null;
	/**
	 * Set when the ad is closed while the progress bar still exists; it suppresses both show
	 * reports.
	 */
	private boolean progressDismissed = false;
	private ImageButton closeButton;
	private ImageView cornerImage;
	private AdController manager;
	private ProgressBar progressBar;
	private RelativeLayout rootLayout;
	private WebView webView;
	private Animation showAnimation, hideAnimation;

	/**
	 * Nulling progressBar here marks the load as interrupted, so neither hideProgressBar nor
	 * onDestroy reports afterwards; if any step throws, the slide-out is skipped and the activity
	 * finishes at once.
	 */
	private void closeAd ()
	{
		try
		{
			webView.stopLoading ();

			if (null != progressBar)
			{
				progressBar = null;
				progressDismissed  = true;
			}
			// Disabling the button keeps repeated taps from starting the hide again.
			closeButton.setClickable (false);
			closeButton.setVisibility (View.GONE);
			hideView (rootLayout);
		}
		catch (Exception e)
		{
			if (null != progressBar)
			{
				progressBar = null;
				progressDismissed  = true;
			}
			this.finish ();
		}
	}

	/**
	 * Finishes at once when the view is already hidden; otherwise finishing waits for
	 * onAnimationEnd after a 400 ms slide down by one full height of the view.
	 */
	private void hideView (View targetView)
	{
		if (targetView.getVisibility () == View.VISIBLE)
		{
			targetView.setVisibility (View.GONE);

			hideAnimation = new TranslateAnimation (
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f
					);
			// The listener lets onAnimationEnd recognise this animation and finish the activity.
			hideAnimation.setAnimationListener (this);
			hideAnimation.setDuration (400);
			targetView.startAnimation (hideAnimation);
		}
		else
		{
			this.finish ();
		}
	}

	// Static accessors for the helper classes of this activity
	static void closeAd (MultiAD ad)
	{
		ad.closeAd ();
	}

	/**
	 * Returns the value it stored so callers can use it inside an expression.
	 */
	static boolean setProgressDismissed (MultiAD ad, boolean dismissed)
	{
		ad.progressDismissed = dismissed;
		return dismissed;
	}

	static void hideProgressBar (MultiAD ad)
	{
		ad.hideProgressBar ();
	}

	static ProgressBar getProgressBar (MultiAD ad)
	{
		return ad.progressBar;
	}

	static void showProgressBar (MultiAD ad)
	{
		ad.showProgressBar ();
	}

	static WebView getWebView (MultiAD ad)
	{
		return ad.webView;
	}

	static void showCloseButton (MultiAD ad)
	{
		ad.showCloseButton ();
	}

	private void hideTitleBar ()
	{
		// Android requires window features to be requested before setContentView, which is why
		// onCreate calls this before setupLayout.
		this.requestWindowFeature (Window.FEATURE_NO_TITLE);
	}

	/**
	 * Nulling the field makes this run only once and turns later showProgressBar calls into
	 * no-ops; the first hide reports the ad as shown unless closeAd already marked it dismissed.
	 */
	private void hideProgressBar ()
	{
		if (null != progressBar)
		{
			progressBar.setVisibility (View.GONE);

			AlphaAnimation alphaAnimation = new AlphaAnimation (1, 0);
			alphaAnimation.setDuration (800);
			progressBar.startAnimation (alphaAnimation);
			progressBar = null;

			if (progressDismissed == false)
			{
				manager.reportShow (adId);
			}
		}
	}

	private void showView (View targetView)
	{
		if (targetView.getVisibility() == View.GONE)
		{
			targetView.setVisibility (View.VISIBLE);

			// Mirrors hideAnimation, moving from one height below into place; it has no listener
			// because nothing follows the show.
			showAnimation = new TranslateAnimation (
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0
					);
			showAnimation.setDuration (400);
			targetView.startAnimation (showAnimation);
		}
	}

	private void showProgressBar ()
	{
		if (null != progressBar)
		{
			progressBar.setVisibility (View.VISIBLE);

			AlphaAnimation alphaAnimation = new AlphaAnimation (0, 1);
			alphaAnimation.setDuration (800);
			progressBar.startAnimation (alphaAnimation);
		}
	}

	private void showCloseButton ()
	{
		// The close button is shown only once, and only if its bitmap
		// is available.
		if (closeButton.getVisibility () != View.VISIBLE
				&& null != AdConfig.closeButton)
		{
			closeButton.setImageBitmap (AdConfig.closeButton);
			closeButton.setVisibility (View.VISIBLE);
		}
	}

	/**
	 * This method initializes the outermost layout in this
	 * class. It holds the web view, the close button and the layout
	 * created in <code>createCornerLayout</code>.
	 */
	private void setupLayout ()
	{
		rootLayout = new RelativeLayout (this);
		rootLayout.setLayoutParams (new ViewGroup.LayoutParams (
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		rootLayout.addView (webView, new ViewGroup.LayoutParams (
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Close button is a fixed 40 by 40 pixels, inset 10 pixels from the top-right corner.
		RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams (
				40, 40);
		lParam.addRule (RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		lParam.addRule (RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lParam.topMargin = 10;
		lParam.rightMargin = 10;

		// Starts invisible; showCloseButton reveals it once the close bitmap is available.
		closeButton.setVisibility(View.INVISIBLE);
		rootLayout.addView(closeButton, lParam);

		// Added last, so the corner image is drawn above both the web view and the close button.
		rootLayout.addView (createCornerLayout(), new ViewGroup.LayoutParams (
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		this.setContentView (rootLayout, new ViewGroup.LayoutParams (
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// Root starts GONE so that showView in loadAd has something to slide in.
		rootLayout.setVisibility (View.GONE);
	}

	private void setupCloseButton ()
	{
		closeButton = new ImageButton (this);
		// A fully transparent background means only the bitmap shows.
		closeButton.setBackgroundColor (Color.argb (0, 0, 0, 0));
		closeButton.setOnClickListener (new CloseButtonListener (this));
	}

	private void setupWebView ()
	{
		// initialize webView for full screen display
		webView = new WebView (this);
		// The progress layout is a child of the WebView itself, so it sits over the page content.
		webView.addView (createProgressLayout (),
				new ViewGroup.LayoutParams (
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

		webView.setEnabled (false);
		webView.getSettings ().setJavaScriptEnabled (true);
		webView.setVerticalScrollBarEnabled (false);
		webView.setHorizontalScrollBarEnabled (false);

		// Setup webview listeners
		webView.setWebViewClient (new AdWebViewClient (this));

		webView.setWebChromeClient (new AdWebChromeClient (this));
		
		webView.setDownloadListener (new AdDownloadListener (this)); 
	}

	private RelativeLayout createCornerLayout ()
	{
		RelativeLayout cornerLayout = new RelativeLayout (this);
		cornerImage = new ImageView (this);
		cornerImage.setImageBitmap (AdConfig.adCorner);

		RelativeLayout.LayoutParams cornerParams = new RelativeLayout.LayoutParams (
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		cornerParams.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
		cornerParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);

		cornerLayout.addView (cornerImage, cornerParams);

		return cornerLayout;
	}

	/**
	 * This method creates the progress bar that appears while a page is
	 * loading. The layout holding it is overlaid on the webview.
	 * 
	 */
	private RelativeLayout createProgressLayout ()
	{
		// Bar is two-thirds of the screen width and 10 pixels tall, centred by sixth-width side
		// margins and lifted a third of the height from the bottom; on a 480 by 800 display that
		// is 320 wide with 80 pixel sides and a 266 pixel bottom margin.
		Display disp = getWindowManager ().getDefaultDisplay ();

		RelativeLayout progressLayout = new RelativeLayout (this);

		progressBar = new ProgressBar (this, null,
				android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax (100);
		progressBar.setVisibility (View.GONE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (
				(disp.getWidth () * 2 / 3),
				10);

		params.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins (disp.getWidth () / 6, 0,
				disp.getWidth () / 6, disp.getHeight () / 3);
		progressLayout.addView (progressBar, params);

		return progressLayout;
	}

	protected void loadAd(final String url)
	{
		// A missing URL closes the activity without showing anything; onDestroy still runs.
		if (null == url)
		{
			finish ();
			return;
		}

		webView.loadUrl (url);
		showView (rootLayout);
		webView.setFocusableInTouchMode(true);
		webView.requestFocus();
	}
	
	public void onAnimationEnd(Animation animation)
	{
		// Only the hide animation ends the activity; other animations reaching this listener are
		// ignored.
		if (animation == hideAnimation)
		{
			this.finish ();
		}
	}

	public void onAnimationRepeat(Animation animation)
	{
		// does nothing
	}

	public void onAnimationStart(Animation animation)
	{
		// does nothing
	}
	
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		// Order matters: the title bar request must precede setContentView, and setupLayout needs
		// both the web view and the close button already created.
		hideTitleBar ();
		setRequestedOrientation (ActivityInfo.
				SCREEN_ORIENTATION_PORTRAIT);
		manager = AdController.getInstance ();

		// Create the webView for full-screen display
		setupWebView ();
		setupCloseButton ();
		setupLayout ();
		
		Intent intent = getIntent ();
		adId = intent.getStringExtra ("adID");
		loadAd (intent.getStringExtra ("adURL"));
	}

	protected void onDestroy ()
	{
		// Reports completion only when hideProgressBar cleared the bar and the user did not close
		// during loading.
		if (progressBar == null && progressDismissed == false)
		{
			manager.reportShowFinished (adId);
		}

		// Clears history and cache, then destroys the web view to release its resources; it must
		// not be used after this.
		webView.clearHistory ();
		webView.clearCache (true);
		webView.destroy ();

		super.onDestroy ();
		// Hands control back to the controller once the activity is gone.
		manager.reschedule (0);
	}

	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		boolean result = false;

		// Back runs the animated close; returning true consumes the key so the default handling
		// does not also finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			closeAd ();			
			result = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// menu key is swallowed
			result = true;
		}
		else
		{
			super.onKeyDown (keyCode, event);
		}
		return result;
	}
}
