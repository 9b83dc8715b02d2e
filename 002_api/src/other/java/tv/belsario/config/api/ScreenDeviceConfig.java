/*
 * Holds the settings for one screen device type and converts them to and from JSON. serialize
 * writes each known field under its KEY_ constant, turns filters into an array of property and
 * matcher objects, turns stream and feature info into nested objects, and writes custom params as
 * top-level keys. deserialize reverses this and puts any key it does not know into mCustomParams.
 * JSON errors are logged rather than thrown, so both directions can return a partial result
 * instead of failing.
 */
package tv.belsario.config.api;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * Query all configuration about a discovered connected screen device. 
 */
public class ScreenDeviceConfig {
	
	private static final String LOG_TAG = "ScreenDeviceConfig";
	
	public static final String KEY_TYPE = "type"; 
	public static final String KEY_APP_STORE_ID = "appStoreId";
	public static final String KEY_DIAL_NAME = "dialName";
	public static final String KEY_PACKAGE_NAME = "packageName";
	public static final String KEY_APP_NAME = "appName";
	public static final String KEY_TARGET_APP_ID = "targetAppId";
	public static final String KEY_APP_TYPE = "appType";
	public static final String KEY_FILTERS = "filters";
	public static final String KEY_FILTER_PROPERTY = "property";
	public static final String KEY_FILTER_MATCHER = "matcher";
	public static final String KEY_STREAM_INFO = "streamInfo";
	public static final String KEY_FEATURE_INFO = "featureInfo";
	public static final String KEY_CC_ENABLED = "ccEnabled";
	
	/**
	 * mDeviceType and mAppType start as null, while the other strings start empty. A null value
	 * put into a JSONObject leaves that key out of serialize's output.
	 */
	public String mDeviceType;
	public String mAppStoreId = "";
	public String mDialName = "";
	public String mPackageName = "";
	public String mAppName = "";
	public String mTargetAppId = "";
	public String mAppType;
	/**
	 * The constructor gives every map a value, and deserialize may swap in freshly built maps.
	 */
	public ConcurrentHashMap<String, String> mFilters;
	public ConcurrentHashMap<String, Object> mStreamInfo;
	public ConcurrentHashMap<String, String> mCustomParams;
	public ConcurrentHashMap<String, Object> mFeaturesInfo;
	
	public ScreenDeviceConfig() {
		mAppName = "";
		mFilters = new ConcurrentHashMap<String, String>();
		mStreamInfo = new ConcurrentHashMap<String, Object>();
		mCustomParams = new ConcurrentHashMap<String, String>();
		mFeaturesInfo = new ConcurrentHashMap<String, Object>();
	}
	
	public boolean isCCEnabled() {
		// The value goes through toString, so Boolean true and the string "true" in any case both
		// count. A missing key or a value such as "yes" gives false.
		return (mFeaturesInfo.containsKey(KEY_CC_ENABLED) 
				&& Boolean.parseBoolean(mFeaturesInfo.get(KEY_CC_ENABLED).toString()));
	}
	
	/*
	 if you are adding a new key to new ScreenDeviceConfig, please update serialize, deserialize methods
	 */
	public static JSONObject serialize(ScreenDeviceConfig screenDeviceConfig) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(KEY_TYPE, screenDeviceConfig.mDeviceType);
			jsonObject.put(KEY_APP_STORE_ID, screenDeviceConfig.mAppStoreId);
			jsonObject.put(KEY_DIAL_NAME, screenDeviceConfig.mDialName);
			jsonObject.put(KEY_PACKAGE_NAME, screenDeviceConfig.mPackageName);
			jsonObject.put(KEY_APP_NAME, screenDeviceConfig.mAppName);
			jsonObject.put(KEY_TARGET_APP_ID, screenDeviceConfig.mTargetAppId);
			jsonObject.put(KEY_APP_TYPE, screenDeviceConfig.mAppType);
			jsonObject.put(KEY_FILTERS, serializeFilters(screenDeviceConfig.mFilters));
			jsonObject.put(KEY_STREAM_INFO, serializeHashMap(screenDeviceConfig.mStreamInfo));
			jsonObject.put(KEY_FEATURE_INFO, serializeHashMap(screenDeviceConfig.mFeaturesInfo));
			// Custom params are written last, so a custom key equal to a known key would replace
			// that field in the output.
			if (screenDeviceConfig.mCustomParams != null) {
				for (String key: screenDeviceConfig.mCustomParams.keySet()) {
					jsonObject.put(key, screenDeviceConfig.mCustomParams.get(key));
				}	
			}
		} catch (JSONException jsonException) {
			Logger.w(LOG_TAG, jsonException.getLocalizedMessage());
		}

		return jsonObject;

	}
	
	public static ScreenDeviceConfig deserialize(String strConfig) {
		ScreenDeviceConfig screenDeviceConfig = new ScreenDeviceConfig();
		try {
			// A JSONException on any key stops parsing there. Fields already read are kept and the
			// rest keep their defaults, and key order is not fixed, so which fields survive can
			// vary.
			JSONObject jsonObject = new JSONObject(strConfig);
			Iterator<String> keys = jsonObject.keys();
			
			while (keys.hasNext()) {
				String key = keys.next();
				switch (key) {
				case KEY_TYPE:
					screenDeviceConfig.mDeviceType = jsonObject.getString(key);
					break;
				case KEY_APP_STORE_ID:
					screenDeviceConfig.mAppStoreId = jsonObject.getString(key);
					break;
				case KEY_DIAL_NAME:
					screenDeviceConfig.mDialName = jsonObject.getString(key);
					break;
				case KEY_PACKAGE_NAME:
					screenDeviceConfig.mPackageName = jsonObject.getString(key);
					break;
				case KEY_APP_NAME:
					screenDeviceConfig.mAppName = jsonObject.getString(key);
					break;
				case KEY_TARGET_APP_ID:
					screenDeviceConfig.mTargetAppId = jsonObject.getString(key);
					break;
				case KEY_APP_TYPE:
					screenDeviceConfig.mAppType = jsonObject.getString(key);
					break;
				case KEY_FILTERS:
					screenDeviceConfig.mFilters = deserializeFilters(jsonObject.getJSONArray(key));
					break;
				case KEY_STREAM_INFO:
					screenDeviceConfig.mStreamInfo = deserializeJSONObject(jsonObject
							.getJSONObject(key));
					break;
				case KEY_FEATURE_INFO:
					screenDeviceConfig.mFeaturesInfo = deserializeJSONObject(jsonObject
							.getJSONObject(key));
					break;
				default:
					// Unknown keys are kept as strings, so a deserialize and serialize round trip
					// writes them back as top-level keys.
					screenDeviceConfig.mCustomParams.put(key, jsonObject.getString(key));
				}
			}
		} catch (JSONException jsonException) {
			Logger.w(LOG_TAG, jsonException.getLocalizedMessage());
		}

		return screenDeviceConfig;
	}
	
	private static ConcurrentHashMap<String, String> deserializeFilters(JSONArray jArray) {
		ConcurrentHashMap<String, String> result = new ConcurrentHashMap<String, String>();
		JSONObject jsonFilter = null;
		// Each item must be an object with both property and matcher. A bad item is logged and
		// skipped, and the rest are kept. A repeated property keeps its last matcher:
		// [{"property":"a","matcher":"x"},{"property":"a","matcher":"y"}] gives {a=y}.
		for (int i = 0; i < jArray.length(); i++) {
			try {
				jsonFilter = jArray.getJSONObject(i);
				result.put(jsonFilter.getString(KEY_FILTER_PROPERTY),
						jsonFilter.getString(KEY_FILTER_MATCHER));
			} catch (JSONException e) {
				Logger.w(LOG_TAG, e.getLocalizedMessage());
			}
		}
		return result;
	}
	
	/**
	 * Each entry becomes its own object, e.g. {"property":"a","matcher":"b"}.
	 */
	private static JSONArray serializeFilters(ConcurrentHashMap<String, String> filters) {
		// Array order follows map iteration, so it is not fixed.
		JSONArray jFilters = new JSONArray();
		
		for (Map.Entry<String, String> entry : filters.entrySet()) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put(KEY_FILTER_PROPERTY, entry.getKey());
				jsonObject.put(KEY_FILTER_MATCHER, entry.getValue());
				jFilters.put(jsonObject);
			} catch (JSONException e) {
				Logger.w(LOG_TAG, e.getLocalizedMessage());
			}
		}
		return jFilters;
	}
	
	private static ConcurrentHashMap<String, Object> deserializeJSONObject(
			JSONObject jsonObject) {
		ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();
		// Values keep their raw JSON types, such as String, Boolean, Number or nested JSONObject
		// and JSONArray; nothing is converted.
		Iterator<String> iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				map.put(key, jsonObject.get(key));
			} catch (JSONException e) {
				Logger.w(LOG_TAG, e.getLocalizedMessage());
			}
		}
		return map;
	}
	
	private static JSONObject serializeHashMap(ConcurrentHashMap<String, Object> hashMap) {
		JSONObject jsonObject = new JSONObject();
		// Reverses deserializeJSONObject by putting each stored value back under its key.
		for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
			try {
				jsonObject.put(entry.getKey(), entry.getValue());
			} catch (JSONException e) {
				Logger.w(LOG_TAG, e.getLocalizedMessage());
			}
		}
		return jsonObject;
	}



	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ScreenDeviceConfig{");
		sb.append("mDeviceType=").append(mDeviceType);
		sb.append(", mAppStoreId='").append(mAppStoreId).append('\'');
		sb.append(", mDialName='").append(mDialName).append('\'');
		sb.append(", mPackageName='").append(mPackageName).append('\'');
		sb.append(", mAppName='").append(mAppName).append('\'');
		sb.append(", mTargetAppId='").append(mTargetAppId).append('\'');
		sb.append(", mFilters='").append(mFilters).append('\'');
		sb.append(", mStreamInfo='").append(mStreamInfo).append('\'');
		sb.append(", mCustomParams=").append(mCustomParams);
		sb.append('}');
		return sb.toString();
	}
}
