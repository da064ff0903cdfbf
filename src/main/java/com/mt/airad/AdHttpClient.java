/*
 * Serves as one shared HTTP helper that downloads banner bitmaps over HttpURLConnection and posts
 * encoded data to the ad server through a reusable Apache HttpClient. postRequest creates or
 * rebuilds that client when needed, sends the StringCodec-encoded payload as one form field, and
 * turns a 200 response into JSON after decoding it with StringCodec. Failures in either service
 * are logged or caught and come back as an empty map or a null result, not as an exception. The
 * client, the last response and the post parameters are instance fields that persist between calls
 * on the single instance.
 */
package com.mt.airad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP connection wrapper.
 * This class provides two types of services.
 * 
 * First one is downloading banner images. 
 * {@link AdHttpClient#downloadBitmaps} downloads banner elements named in
 * {@link AdConfig#imageNames}, taking their URLs from the given map.
 * 
 * Second service is posting data to the Ad Server. The post data is
 * encoded before sending, and the response is decoded into a JSON object.
 *
 */
class AdHttpClient 
{
	/**
	 * Single shared instance; whichever getInstance overload runs first decides whether config is
	 * filled in, because only the AirAD overload reads AdConfig.
	 */
	private static AdHttpClient instance = null;

	/**
	 * Created lazily by postRequest and kept across calls so its connection manager can reuse
	 * connections; replaced whenever reconnect is true.
	 */
	private HttpClient client;
	/**
	 * Holds the response of the request in progress; postRequest resets it in its finally block.
	 */
	private HttpResponse response = null;
	private List<NameValuePair> postParams = null;

	private AdConfig config;

	/**
	 * Leaves config null, so downloadBitmaps on an instance built this way reaches its
	 * NullPointerException catch and returns an empty map.
	 */
	private AdHttpClient()
	{ }

	private AdHttpClient(AirAD ad)
	{
		config = AdConfig.getInstance ();
	}

	/**
	 * Creates the instance only on the first call; later calls return the existing one whatever
	 * argument they pass.
	 */
	protected static AdHttpClient getInstance(AirAD ad)
	{
		if (null == instance)
		{
			instance = new AdHttpClient(ad);
		}

		return instance;
	}

	private String encode(String originalString)
	{
		return StringCodec.encode (originalString);
	}

	/**
	 * Shutting down the connection manager closes its pooled connections before postRequest drops
	 * the old client.
	 */
	private void closeConnections()
	{
		if (null != this.client
				&& null != this.client.getConnectionManager ())
		{
			this.client.getConnectionManager ().shutdown();
		}
	}

	private String decode(String encodedString)
	{
		return StringCodec.decode (encodedString);
	}
	
	/**
	 * Uses HTTP 1.1 with Expect-continue and a fixed user agent, and maps http and https to ports
	 * 80 and 443; the thread-safe connection manager lets this one client serve calls from several
	 * threads.
	 */
	private HttpClient createHttpClient ()
	{
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion (params,
				HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset (params,
				"ISO-8859-1");
		HttpProtocolParams.setUserAgent(params,
				"airad-1.2/java/android");
		HttpProtocolParams.setUseExpectContinue(params, true);
		SchemeRegistry schReg = new SchemeRegistry ();
		schReg.register (new Scheme("http", PlainSocketFactory
				.getSocketFactory (), 80));
		schReg.register (new Scheme("https", SSLSocketFactory
				.getSocketFactory (), 443));
		ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager (
				params, schReg);

		return new DefaultHttpClient (conMgr, params);
		
	}

	protected static AdHttpClient getInstance()
	{
		if (null == instance)
		{
			instance = new AdHttpClient();
		}
		return instance;
	}

	/**
	 * Downloads data from specified URLs and create a Bitmap.
	 * Images whose names are missing from the map are skipped. If any
	 * download fails with an exception, a completely empty HashMap is
	 * returned.
	 * 
	 * @param map
	 *            a structure containing appropriate names and URL strings.
	 * @return A map of image names and Bitmaps.
	 */
	protected HashMap<String, Bitmap> downloadBitmaps(
			HashMap<String, String> map)
	{
		HashMap<String, Bitmap> _result = new HashMap<String, Bitmap> ();
		try
		{
			// Only names listed in config.imageNames are fetched; extra keys in the map are
			// ignored.
			String[] requiredImages = config.imageNames;

			for (int i = 0; i < requiredImages.length; i++)
			{
				if (map.containsKey (requiredImages[i]))
				{	
					HttpURLConnection conn = (HttpURLConnection) new URL (map
							.get (requiredImages[i])).openConnection ();
					conn.setRequestMethod ("GET");
					conn.setConnectTimeout (10000);
					conn.setDoInput  (true);
					conn.connect ();

					// A non-200 reply is skipped without error, so the result can lack names the
					// map contained.
					if (200 == conn.getResponseCode ())
					{
						InputStream ins = conn.getInputStream ();
						// BitmapFactory.decodeStream yields null for data it cannot decode, and
						// HashMap stores that null under the name.
						_result.put(requiredImages[i], BitmapFactory
								.decodeStream(ins));
						ins.close ();
					}
				}
			}
		}
		catch (MalformedURLException e)
		{
			// Any exception drops images already fetched, so a partly filled map is never returned
			// after a failure.
			_result.clear ();
		}
		catch (IOException e)
		{
			_result.clear ();
		}
		catch (NullPointerException e)
		{
			_result.clear ();
		}

		return _result;
	}

	protected JSONObject postRequest (boolean reconnect,
			String action, final int timeoutMillis, 
			String postURL, String postData)
	{
		JSONObject response = null;
		try
		{
			if (true == reconnect)
			{
				closeConnections ();
				client = null;
				client = createHttpClient ();
			}

			if (null == client)
			{
				client = createHttpClient ();
			}

			// These per-request params carry only the connection timeout; setting them on the post
			// applies it to this request alone.
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutMillis);

			// A null payload returns null without sending anything, though the client has already
			// been created.
			if (null == postData)
			{
				return null;
			}

			HttpPost post = new HttpPost (System.getProperty ("airad.server") + action);

			postParams = new ArrayList<NameValuePair>();

			// The whole payload travels as a single form field named data after StringCodec
			// encoding; the form body itself is then URL-encoded as UTF-8.
			postParams.add(new BasicNameValuePair ("data",
					encode (postData)));

			post.setEntity (new UrlEncodedFormEntity (postParams, "UTF-8"));
			post.setParams (httpParams);

			// This statement sends the request
			this.response = client.execute (post);
			
			if (this.response.getStatusLine ().getStatusCode () == 200)
			{			
				String temp = EntityUtils.toString (this.response.getEntity ());
				if (null != temp)
				{
					response = (new JSONObject (decode (temp)));
				}
			}
			else
			{
				// Consuming the unused body releases the connection back to the manager for reuse.
				EntityUtils.consume (this.response.getEntity ());
				response = null;
			}
		}
		catch (ClientProtocolException e)
		{
			// Each failure logs a marker with a different count of dots to tell which exception
			// occurred and yields null, so callers need only a null check.
			AdLog.logException (".");
			response = null;
		}
		catch (IOException e)
		{
			AdLog.logException ("..");
			response = null;
		}
		catch (JSONException e)
		{
			AdLog.logException ("...");
			response = null;
		} 
		catch (NullPointerException e)
		{
			AdLog.logException ("....");
			response = null;
		} catch (ParseException e) {
			AdLog.logException (".....");
			response = null;
		}
		catch (IllegalStateException e) {
			AdLog.logException ("......");
			response = null;
		}
		finally
		{
			// Clears the shared field on every path so the next call never sees a stale response.
			this.response = null;
		}
		return response;
	}
}
