package tv.belsario.config.api;

import org.json.JSONObject;

/**
 * Queries system configuration sent by the config service.
 * 
 */
public class SystemConfig {
    private static final String KEY_LG_WEB_OS_VERSION_8_DIGIT_PAIRING         = "lgWebosVersionFor8DigitPairing";

	/**
	 * This default stays when the config is null or lacks the key.
	 */
	private String mLGWebOSVersionFor8DigitPinCode = "4.1.0";

	private SystemConfig() {
	}

	
	public SystemConfig(JSONObject config) {
		this();
		deserialize(config);
	}
	
	/*
	 if you are adding a new key to new SystemConfig, please update deserialize methods
	 */
	private void deserialize(JSONObject config) {

		// A present key replaces the default with its value, even an empty one.
		if (null != config) {
			if (config.has(KEY_LG_WEB_OS_VERSION_8_DIGIT_PAIRING))
				mLGWebOSVersionFor8DigitPinCode = config
						.optString(KEY_LG_WEB_OS_VERSION_8_DIGIT_PAIRING);
		}
	}


	public String getLGWebOSVersionFor8DigitPinCode() {
		return mLGWebOSVersionFor8DigitPinCode;
	}
}
