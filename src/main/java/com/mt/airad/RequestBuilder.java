/*
 * Builds JSON request bodies for each server endpoint and turns JSON replies into maps. Each fetch
 * method names an endpoint. resolveKey maps that name to a fixed key and buildParams maps it to a
 * body, and both go to AdHttpClient.postRequest with a read timeout. A fixed list of keys is then
 * copied out of the reply. A null reply, or one missing any listed key, yields an empty map, which
 * callers treat as failure.
 */
package com.mt.airad;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求中转类
 */
class RequestBuilder {
	private AdConfig config;
	private PrefStore prefs;
	
	/**
	 * Sent on every online request.
	 */
	private String[] adKeys = { "AI", "SID", "SV", "SA", "FV", "CA" };
	/**
	 * Sent only when the server asked for them or a value changed; these are also the keys
	 * mirrored in PrefStore to detect changes.
	 */
	private String[] deviceKeys = { "SH", "SW", "AN", "AV", "D", "SM", "O", "SY", "V", "PN" };
	/**
	 * Key lists copied out of replies. getString throws on a missing key, so a reply lacking any
	 * one of them yields an empty map.
	 */
	private String[] adResponseKeys = { "STEP", "HN", "IDL", "CF", "MSG" };
	private String[] showKeys = { "STEP", "CF", "MSG" };
	private String[] onlineKeys = { "STEP", "CF", "MSG", "FV", "HN", "RL", "NU" };
	/**
	 * Together gpsKeys and lngLatKeys make up the ad body; each alone forms the location or
	 * longLat body.
	 */
	private String[] gpsKeys = { "P", "C", "A" };
	private String[] lngLatKeys = { "LO", "LA" };
	private String[] posKeys = { "STEP", "CF", "MSG" };
	private String[] idKeys = { "ID" };
	private DeviceInfo deviceInfo;
	private AdHttpClient jsonRequester;
	private Activity activity;

	protected RequestBuilder(AirAD ad) {
		this.activity = ad.activity;
		this.deviceInfo = new DeviceInfo(ad);
		this.config = AdConfig.getInstance();
		this.prefs = PrefStore.getInstance(activity);
		this.jsonRequester = AdHttpClient.getInstance(ad );
	}

	/**
	 * An endpoint not listed below leaves key at its initial value.
	 */
	private String resolveKey(String endpoint) {
		String key = "";

		if (endpoint.equals("online")) {
			key = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTsAlr8d8U7mM=";
		} else if (endpoint.equals("longLat")) {
			key = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwOfNsEYmx4x_w==";
		} else if (endpoint.equals("location")) {
			key = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwMjlUd0zZ7BTAjldlM56kJ7";
		} else if (endpoint.equals("ad")) {
			key = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrDrSGf-LNX8=";
		} else if (endpoint.equals("bannerShow")) {
			key = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQT_tuBtBw0dU7UW3rCFqLK0g==";
		} else if (endpoint.equals("adShow")) {
			key = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTnvQwvzqbC3oI5XZTOepCew==";
		} else if (endpoint.equals("adShowFinished")) {
			key = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrgLfKsKBJDb-ECj5LVLgYw==";
		}
		return key;
	}

	/**
	 * Every endpoint not named below is an ID report and needs payload[0]. requestJson passes no
	 * payload, so it suits only online and ad.
	 */
	private String buildParams(String endpoint, HashMap<String, String>... payload) {
		String params = null;

		if (endpoint.equals("online")) {
			HashMap<String, String> requestMap = deviceInfo.collectParams();
			params = this.buildDeviceJson(requestMap);
		} else if (endpoint.equals("longLat")) {
			params = this.buildLngJson(payload[0]);
		} else if (endpoint.equals("location")) {
			params = this.buildGpsJson(payload[0]);
		} else if (endpoint.equals("ad")) {
			// The ad body comes from config.locationInfo, not from the payload.
			params = this.buildLngLatJson(config.locationInfo);
		} else {
			params = this.buildIdJson(payload[0]);
		}
		return params;
	}

	/**
	 * An optional timeout overrides AdConfig.defaultTimeout, and only its first value is read.
	 */
	private JSONObject requestWithMap(String endpoint,
			HashMap<String, String> payload, int... timeout) {
		int readTimeout = AdConfig.defaultTimeout;

		if (timeout.length != 0) {
			readTimeout = timeout[0];
		}

		String key = this.resolveKey(endpoint);
		String queryString = this.buildParams(endpoint, payload);

		return jsonRequester.postRequest(false, endpoint, readTimeout, key,
				queryString);
	}

	/**
	 * Same as requestWithMap without a payload.
	 */
	private JSONObject requestJson(String endpoint, int... timeout) {
		int readTimeout = AdConfig.defaultTimeout;

		if (timeout.length != 0) {
			readTimeout = timeout[0];
		}

		String key = this.resolveKey(endpoint);
		String queryString = this.buildParams(endpoint);

		return jsonRequester.postRequest(false, endpoint, readTimeout, key,
				queryString);
	}

	/**
	 * Same as requestJson, except reconnect goes through as postRequest's first argument where the
	 * other helpers pass false.
	 */
	private JSONObject requestJsonFlag(boolean reconnect, String endpoint,
			int... timeout) {
		int readTimeout = AdConfig.defaultTimeout;

		if (timeout.length != 0) {
			readTimeout = timeout[0];
		}

		String key = this.resolveKey(endpoint);
		String queryString = this.buildParams(endpoint);

		return jsonRequester.postRequest(reconnect, endpoint, readTimeout, key,
				queryString);
	}

	/**
	 * Writes each changed device value to prefs and reports whether any differed. Every deviceKeys
	 * entry must be present in params, since equals is called on it. Example: stored SW "480", new
	 * SW "720": SW is rewritten and true is returned, so the device block is sent.
	 */
	private boolean updateStoredValues(HashMap<String, String> params) {
		boolean changed = false;

		for (String key : deviceKeys) {
			if (!params.get(key).equals(prefs.getValue(key))) {
				prefs.putValue(key, params.get(key));
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * adKeys always go out. deviceKeys go out when the stored NU is "1" or a value changed since
	 * the last request. A JSONException leaves the result null.
	 */
	private String buildDeviceJson(HashMap<String, String> params) {
		JSONObject jsonRequest = new JSONObject();
		String queryString = null;

		try {
			for (String key : adKeys) {
				jsonRequest.put(key, params.get(key));
			}

			if (prefs.getValue("NU").equals("1")) {
				for (String key : deviceKeys) {
					jsonRequest.put(key, params.get(key));
				}
			} else {
				if (this.updateStoredValues(params)) {
					for (String key : deviceKeys) {
						jsonRequest.put(key, params.get(key));
					}
				}
			}

			queryString = jsonRequest.toString();
		} catch (JSONException e) {
		}

		return queryString;
	}

	/**
	 * Empty params give a null body.
	 */
	protected String buildIdJson(HashMap<String, String> params) {
		JSONObject jsonRequest = new JSONObject();
		String queryString = null;
		if (params.isEmpty()) {
		} else {
			try {
				for (String key : idKeys) {
					jsonRequest.put(key, params.get(key));
				}
				queryString = jsonRequest.toString();
			} catch (JSONException e) {
			}
		}
		return queryString;

	}

	/**
	 * Each IDL element becomes a map of four strings plus AU, kept as its JSON text. A missing
	 * field in any entry clears the whole result, not just that entry.
	 */
	protected HashMap<String, Object> fetchAdList() {
		JSONObject jsonResponse = requestJson("ad");
		HashMap<String, Object> params = new HashMap<String, Object>();

		if (jsonResponse != null) {
			try {
				for (String key : adResponseKeys) {
					if (key.equals("IDL")) {
						List<HashMap<String, Object>> idList = new ArrayList<HashMap<String, Object>>();
						JSONArray idArray = jsonResponse.getJSONArray(key);
						for (int i = 0; i < idArray.length(); i++) {
							HashMap<String, Object> entry = new HashMap<String, Object>();
							entry.put("AA", idArray.getJSONObject(i)
									.getString("AA"));
							entry.put("ID", idArray.getJSONObject(i)
									.getString("ID"));
							entry.put("BT", idArray.getJSONObject(i)
									.getString("BT"));
							entry.put("BU", idArray.getJSONObject(i)
									.getString("BU"));
							entry.put("AU", idArray.getJSONObject(i)
									.getJSONObject("AU").toString());

							idList.add(entry);
						}
						params.put(key, idList);
					} else {
						params.put(key, jsonResponse.getString(key));
					}
				}
			} catch (JSONException e) {
				params.clear();
			}
		}
		return params;
	}

	/**
	 * Wraps id in an ID map for buildIdJson; the reply must carry STEP, CF and MSG, or the result
	 * is empty.
	 */
	protected HashMap<String, String> fetchAdStatus(String endpoint, String id) {
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("ID", id);
		JSONObject jsonResponse = requestWithMap(endpoint, requestMap);
		HashMap<String, String> params = new HashMap<String, String>();

		if (jsonResponse != null) {
			try {
				for (String key : showKeys) {
					params.put(key, jsonResponse.getString(key));
				}
			} catch (JSONException e) {
				params.clear();
			}
		}

		return params;
	}

	/**
	 * The only request that passes reconnect on to postRequest.
	 */
	protected HashMap<String, String> fetchOnlineStatus(boolean reconnect) {
		JSONObject jsonResponse = requestJsonFlag(reconnect, "online");
		HashMap<String, String> params = new HashMap<String, String>();

		if (jsonResponse != null) {
			try {
				for (String key : onlineKeys) {
					params.put(key, jsonResponse.getString(key));
				}
			} catch (JSONException e) {
				params.clear();
			}
		}

		return params;
	}

	/**
	 * With no location all five fields are "0". Otherwise values are copied from params, and
	 * JSONObject.put drops any key whose value is null.
	 */
	protected String buildLngLatJson(HashMap<String, String> params) {
		JSONObject jsonRequest = new JSONObject();
		String queryString = null;

		try {
			if (null == params || params.isEmpty()) {
				for (String key : lngLatKeys) {
					jsonRequest.put(key, "0");
				}
				for (String key : gpsKeys) {
					jsonRequest.put(key, "0");
				}
			} else {
				for (String key : lngLatKeys) {
					jsonRequest.put(key, params.get(key));
				}
				for (String key : gpsKeys) {
					jsonRequest.put(key, params.get(key));
				}
			}

			queryString = jsonRequest.toString();
		} catch (JSONException e) {
		}

		return queryString;
	}

	/**
	 * location and longLat replies share posKeys.
	 */
	protected HashMap<String, String> fetchLocation(HashMap<String, String> map) {
		JSONObject jsonResponse = requestWithMap("location", map);
		HashMap<String, String> params = new HashMap<String, String>();

		if (jsonResponse != null) {
			try {
				for (String key : posKeys) {
					params.put(key, jsonResponse.getString(key));
				}
			} catch (JSONException e) {
				params.clear();
			}
		}

		return params;
	}

	protected HashMap<String, String> fetchLongLat(HashMap<String, String> map) {
		JSONObject jsonResponse = requestWithMap("longLat", map);
		HashMap<String, String> params = new HashMap<String, String>();

		if (jsonResponse != null) {
			try {
				for (String key : posKeys) {
					params.put(key, jsonResponse.getString(key));
				}
			} catch (JSONException e) {
				params.clear();
			}
		}

		return params;
	}

	/**
	 * Only P, C and A are sent; empty params give a null body.
	 */
	protected String buildGpsJson(HashMap<String, String> params) {
		JSONObject jsonRequest = new JSONObject();
		String queryString = null;

		if (params.isEmpty()) {
		} else {
			try {
				for (String key : gpsKeys) {
					jsonRequest.put(key, params.get(key));
				}

				queryString = jsonRequest.toString();
			} catch (JSONException e) {
			}
		}

		return queryString;
	}

	/**
	 * Only LO and LA are sent; empty params give a null body.
	 */
	protected String buildLngJson(HashMap<String, String> params) {
		JSONObject jsonRequest = new JSONObject();
		String queryString = null;

		if (params.isEmpty()) {
		} else {
			try {
				for (String key : lngLatKeys) {
					jsonRequest.put(key, params.get(key));
				}

				queryString = jsonRequest.toString();
			} catch (JSONException e) {
			}
		}
		return queryString;
	}
}
