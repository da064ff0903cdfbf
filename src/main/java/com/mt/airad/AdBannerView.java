package com.mt.airad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class is responsible for displaying banner ads. This class displays
 * banners received from {@link AdController}, performs actions on clicking
 * the image, etc.
 * Essentially, the functioning can be broadly divided into four stages.
 * <ul>
 * <li>
 * 	Initializing various layouts that can be used to display banners.
 * </li>
 * <li>
 * 	On clicking the image, performing various actions specified in the JSON
 * 	fields.
 * </li>
 * <li>
 * 	Handing the banner over to {@link BannerLoader} for display.
 * </li>
 * <li>
 * 	Notifying Ad Server about states like clicking or showing a banner.
 * </li>
 * </ul> 
 * 
 * This class provides the following methods for use by other classes.
 * <ul>
 *  <li><code>setImage</code></li>
 *  <li><code>showAd</code></li>
 *  <li><code>performAction</code></li>
 * </ul>
 * 
 * @see AdController
 *
 *
 */
class AdBannerView extends RelativeLayout
{
	private RelativeLayout.LayoutParams layoutParams;

	private ImageView imageOne, imageTwo;

	private int bannerWidth = 480;
	private int bannerHeight = 80;

	private Activity activity;

	private AirAD ad;

	private HashMap<String, String> adData = null;
	
	private AdConfig config;
	private BannerLoader webLoader;
	
	/**
	 * Handles click event and performs further actions that depend on the value of
	 * <i>AA</i> field in JSON.
	 */
	private void handleClick ()
	{
		// After an action has been performed, adData is cleared, so further clicks do nothing
		// until showAd supplies new data. If AA or AU is missing, or AU fails to parse, adData is
		// kept.
		if (adData != null)
		{
			// send a message to the manager
			// indicating the banner is clicked
			Message msgStatus = new Message ();
			msgStatus.what = ad.manager.adClicked;
			ad.manager.statusHandler
					.sendMessage (msgStatus);

			// send a message without ad data to the web handler
			Message loadAdMsg = new Message ();
			loadAdMsg.obj = null;
			ad.manager.webHandler.
					sendMessage (loadAdMsg);

			String actionType = adData.get ("AA");
			if (null != actionType)
			{
				String targetString = null;
				if ((targetString = adData.get ("AU")) != null )
				{
					String targetAddr;
					String targetSubj;
					String targetBody;
					try
					{
						JSONObject targets = new JSONObject (targetString);

						targetAddr = targets.getString
								("ADDR");

						targetSubj = targets.getString
								("SUB");
						targetBody = targets.getString
								("BODY");
					}
					catch (Exception e)
					{
						// getString throws when ADDR, SUB or BODY is absent, so all three keys
						// must be present in AU or no action is taken.
						return;
					}

					performAction (actionType, targetAddr, targetSubj,
							targetBody);

					adData = null;
				}
			}
		}
	}
	
	private void displayWebView (WebView wv)
	{
		setImage (1);
		setImage (2);

		attachWebView (wv);
		if (wv == null)
		{
			webLoader.load (activity, this);
			adData = null;
		}
		else
		{
			boolean needGif = false;
			// A BT value of "1" asks the loader for GIF handling.
			if (adData.get("BT").equals("1"))
			{
				needGif = true;
			}
			
			webLoader.load (activity, this, needGif);
			
			if (null != adData)
			{
				// The show is reported only after the banner has been handed to the loader.
				ad.manager.reportBannerShow (adData.get ("ID"));
			}
		}
	}
	
	static void handleClick (AdBannerView adBannerView)
	{
		adBannerView.handleClick ();
	}
	
	protected AdBannerView(Activity a, AirAD ad)
	{
		super (a);		
		activity = a;
		this.ad = ad;
		config = AdConfig.getInstance ();
		webLoader = new BannerLoader(a);
		initLayout ();
	}

	private void initLayout ()
	{
		imageOne = new ImageView (activity);
		imageTwo = new ImageView (activity);
		setImage (1);
		setImage (2);

		imageTwo.setOnClickListener (new BannerClickListener (this));

		DisplayMetrics dm = activity.getResources ().getDisplayMetrics ();
		int screenHeight = dm.heightPixels;
		int screenWidth  = dm.widthPixels;
		// The width follows the shorter screen side, so it is the same in either orientation. The
		// height is a sixth of it; for example, 480 x 800 gives a 480 x 80 banner.
		bannerWidth = (screenHeight < screenWidth) ?  screenHeight : screenWidth;
		bannerHeight = bannerWidth / 6;

		layoutParams = new RelativeLayout.LayoutParams (bannerWidth, bannerHeight);
		// imageOne goes in first and imageTwo last, so imageTwo lies on top and receives clicks.
		// attachWebView relies on this order and slots the web view in between at index 1.
		addView (imageOne, layoutParams);
		addView (imageTwo, layoutParams);

		ad.setLayoutParams (new RelativeLayout.LayoutParams (
				bannerWidth,
				bannerHeight));
		// The AirAD container holds only this view, sized to the banner.
		ad.removeAllViews ();
		ad.addView (this);
	}
	
	private void attachWebView (WebView wv)
	{
		// The normal children are imageOne, an optional web view, then imageTwo. A count above
		// three means an extra view sits at index 1, and it is dropped.
		if (this.getChildCount () > 3)
		{
			removeViewAt (1);
		}
		
		if (wv != null)
		{
			// With exactly three children, the view at index 1 is replaced only when it is not
			// visible. A visible one is kept and removed by the count check on a later call.
			if (this.getChildCount () == 3 
					&& this.getChildAt (1).getVisibility () 
					!= AdBannerView.VISIBLE)
			{
				removeViewAt (1);
			}
			
			// A web view must be detached from any earlier parent before it can be added. The cast
			// expects that parent to be an AdBannerView.
			AdBannerView parent = (AdBannerView) wv.getParent ();
			if (parent != null)
			{
				parent.removeView (wv);
			}
			
			// Inserting at count - 1 keeps imageTwo above the web view.
			addView (wv, this.getChildCount () - 1, layoutParams);
		}
	}
	
	/**
	 * Sets images at proper positions in the view
	 * @param order 
	 * represents the order in which the image to be set. It takes values 
	 * either 1 or 2.
	 */
	protected void setImage (int order)
	{
		// Values other than 1 or 2 change nothing.
		if (order == 1)
		{
			imageOne.setImageBitmap (AdConfig.bannerBg);
			imageOne.setScaleType (ImageView.ScaleType.FIT_XY);	
		}
		else if (order == 2)
		{
			imageTwo.setImageBitmap (AdConfig.bannerFg);
			imageTwo.setScaleType (ImageView.ScaleType.FIT_XY);
		}
	}
	
	protected void showAd (WebView wv, HashMap<String, String> data)
	{
		adData = data;
		displayWebView (wv);
	}

	protected void performAction (String actionType, String address,
			String subject, String body)
	{
		// actionType must not be null. Codes: 0 opens MultiAD full screen, 1 dials, 2 composes an
		// SMS, 3 composes an email, 4 and 5 send a view intent for the address. Apart from code 0,
		// each started intent is reported with the banner ID.
		if (actionType.equals ("0"))
		{
			// Show full-screen ad using default web view
			if (address != null)
			{
				Intent intent = new Intent ();
				intent.setClass (activity, MultiAD.class);
				intent.putExtra ("adURL",
						config.baseUrl+address);
				// adData must still be set here; handleClick clears it only after this call
				// returns.
				intent.putExtra ("adID", adData.get ("ID"));
				activity.startActivity (intent);
			}
		}
		else if (actionType.equals ("1"))
		{
			// make a phone call
			if (address != null && AdConfig.simReady == true)
			{
				Intent intent = new Intent (Intent.ACTION_VIEW, Uri
						.parse ("tel:" + address));

				activity.startActivity (intent);
				ad.manager.reportShow (adData.get ("ID"));
			}
			else
			{
				AdLog.logException (":SIM Card is not available ");
			}
		}
		else if (actionType.equals ("2") && AdConfig.simReady == true)
		{
			// send a text
			if (address != null && body != null)
			{
				Intent intent = new Intent (Intent.ACTION_VIEW,
						Uri.parse ("smsto:" + address));
				intent.putExtra ("sms_body", body);
				activity.startActivity (intent);
				ad.manager.reportShow (adData.get ("ID"));
			}
			else
			{
				AdLog.logException (":SIM Card is not available");
			}
		}
		else if (actionType.equals ("3"))
		{
			// Send an email
			if ((address != null) && (body != null) && (subject != null))
			{
				Intent intent = new Intent (Intent.ACTION_VIEW, Uri
						.parse ("mailto:" + address + "?subject=" + Uri.encode (subject)
								+ "&" + "body=" + Uri.encode (body)));
				activity.startActivity (intent);
				ad.manager.reportShow (adData.get ("ID"));
			}
			else
			{
				AdLog.logException ("");
			}
		}
		else if (actionType.equals ("4"))
		{
			// open URL in default browser
			try
			{
				if (address != null)
				{
					Intent intent = new Intent (Intent.ACTION_VIEW, Uri
							.parse (address));
					activity.startActivity (intent);
					ad.manager.reportShow (adData.get ("ID"));
				}
			}
			catch (Exception e)
			{
				AdLog.logException ("");
			}
		}
		else if (actionType.equals ("5"))
		{
			// open the address with a view intent
			if (address != null)
			{
				Intent intent = new Intent (Intent.ACTION_VIEW, Uri
						.parse (address));
				activity.startActivity (intent);
				ad.manager.reportShow (adData.get ("ID"));
			}
			else
			{
				AdLog.logException ("");
			}
		}
	}
}
