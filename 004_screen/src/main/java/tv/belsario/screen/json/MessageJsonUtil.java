/*
 * Converts between sync message JSON and the screen's message model objects. The put methods write
 * a VideoInfo, VideoStatus or AdStatus as a nested object under "vinfo", "vinfoext", "vstatus" or
 * "adstatus" into a JSONObject the caller supplies, and return that same object. The parse methods
 * build new model instances and copy only the fields that are present. In the put and parse
 * methods, failures become a null return rather than a thrown exception, except in
 * putVideoInfoExt. The get helpers pull the payload, the cmd namespace and the sender details out
 * of a whole message.
 */
package tv.belsario.screen.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.Locale;

import tv.belsario.metrics.MetricsProperties;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.SenderInfo;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class MessageJsonUtil {

	public static final String TAG = "a";

	/**
	 * Adds "vinfo" to data in place and returns the same object. Any exception, for example from a
	 * null videoInfo, makes it return null instead.
	 */
	public static JSONObject putVideoInfo(JSONObject data, VideoInfo videoInfo) {
		JSONObject video = new JSONObject();
		try {
			video.put("id", videoInfo.getGUID());
			video.put("url", videoInfo.getVideoURL());
			video.put("islive", videoInfo.isLive());
			data.put("vinfo", video);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return data;
	}

	/**
	 * Unlike the other put methods, this one returns data even when a put fails; in that case
	 * "vinfoext" is simply not added, so the caller cannot detect the failure from the result.
	 */
	public static JSONObject putVideoInfoExt(JSONObject data, VideoInfo videoInfo) {
		JSONObject videoExt = new JSONObject();
		try {
			videoExt.put("title", videoInfo.getTitle());
			videoExt.put("desc", videoInfo.getDescription());
			videoExt.put("imgurl", videoInfo.getImageURL());
			data.put("vinfoext", videoExt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	public static JSONObject putVideoStatus(JSONObject data, VideoStatus videoStatus) {
		JSONObject status = new JSONObject();
		try {
			status.put("id", videoStatus.mGUID);
			// A null mPlaybackStatus throws here, so the method returns null and "vstatus" is not
			// added to data.
			status.put("st", videoStatus.mPlaybackStatus.toString());
			status.put("du", videoStatus.getDuration());
			status.put("po", videoStatus.getPosition());
			data.put("vstatus", status);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return data;
	}

	public static JSONObject putAdStatus(JSONObject data, AdStatus adStatus) {
		JSONObject status = new JSONObject();
		try {
			status.put("id", adStatus.mGUID);
			status.put("st", adStatus.mPlaybackStatus.toString());
			status.put("du", adStatus.getDuration());
			status.put("po", adStatus.getPosition());
			// The quartile is the only field the ad status has that the video status lacks.
			status.put("qu", adStatus.mQuartile);
			data.put("adstatus", status);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return data;
	}

	public static VideoStatus parseVideoStatus(JSONObject data) {

		// A message without "vstatus" still produces an empty VideoStatus rather than null. Null
		// comes only from an exception, such as a null data object or a field of the wrong type.
		VideoStatus status = new VideoStatus();

		try {

			if (data.has("vstatus")) {

				JSONObject videoStatus = data.getJSONObject("vstatus");

				if (videoStatus.has("id")) {
					status.mGUID = videoStatus.getString("id");
				}

				if (videoStatus.has("du")) {
					status.setDuration(videoStatus.getInt("du"));
				}

				if (videoStatus.has("po")) {
					status.setPosition(videoStatus.getInt("po"));
				}

				if (videoStatus.has("st")) {
					// The name is upper-cased with Locale.ROOT before valueOf, so "playing" and
					// "PLAYING" both match a constant named PLAYING, whatever the device locale.
					// An unknown name throws, and the whole parse returns null.
					status.mPlaybackStatus = PlaybackStatus.valueOf(videoStatus.getString(
							"st").toUpperCase(Locale.ROOT));
				}
			}

			return status;

		} catch (Exception e) {
			return null;
		}
	}

	public static VideoInfo parseVideoInfo(JSONObject data) {

		// "vinfo" and "vinfoext" are optional and are read independently. A message with neither
		// yields an empty VideoInfo.
		VideoInfo videoInfo = new VideoInfo();

		try {
			if (data.has("vinfo")) {

				JSONObject videoInfomsg = data.getJSONObject("vinfo");
				if (videoInfomsg.has("id")) {
					videoInfo.setGUID(videoInfomsg.getString("id"));
				}
				if (videoInfomsg.has("url")) {
					videoInfo.setVideoURL(videoInfomsg.getString("url"));
				}
				if (videoInfomsg.has("islive")) {
					videoInfo.setLive(videoInfomsg.getBoolean("islive"));
				}
			}

			if (data.has("vinfoext")) {

				JSONObject videoInfoExtMsg = data.getJSONObject("vinfoext");
				if (videoInfoExtMsg.has("title")) {
					videoInfo.setTitle(videoInfoExtMsg.getString("title"));
				}
				if (videoInfoExtMsg.has("desc")) {
					videoInfo.setDescription(videoInfoExtMsg.getString("desc"));
				}
				if(videoInfoExtMsg.has("imgurl")) {
					videoInfo.setImageURL(videoInfoExtMsg.getString("imgurl"));
				}

				videoInfoExtMsg.has("cuepoints");

				if(videoInfoExtMsg.has("custommetadata")) {
					// optJSONObject returns null when the value is not a JSON object, so a
					// custommetadata value of any other type is skipped instead of failing the
					// parse.
					JSONObject customMetaDataJson = videoInfoExtMsg.optJSONObject("custommetadata");
					if(customMetaDataJson != null) {
						videoInfo.setCustomMetadata(customMetaDataJson);
					}
				}

				if(videoInfoExtMsg.has("protocoltype")) {
					videoInfo.setProtocolType(videoInfoExtMsg.getString("protocoltype"));
				}

				if(videoInfoExtMsg.has("drmtype")) {
					videoInfo.setDrmType(videoInfoExtMsg.getString("drmtype"));
				}

				if(videoInfoExtMsg.has("drmlicenseurl")) {
					videoInfo.setDrmLicenseURL(videoInfoExtMsg.getString("drmlicenseurl"));
				}

				if(videoInfoExtMsg.has("drmcustomdata")) {
					videoInfo.setDrmCustomData(videoInfoExtMsg.getString("drmcustomdata"));
				}

				if(videoInfoExtMsg.has("customstreaminfo")) {
					JSONObject customStreamInfo = videoInfoExtMsg.optJSONObject("customstreaminfo");
					if(customStreamInfo != null) {
						videoInfo.setCustomStreamInfo(customStreamInfo);
					}
				}

			}

		} catch (Exception e) {
			// Any failure discards the fields already read, because the method returns null rather
			// than a partly filled VideoInfo.
			Logger.w(TAG, e.getLocalizedMessage());

			return null;
		}

		Logger.d(TAG, videoInfo.toString());
		return videoInfo;
	}

	public static CustomEvent parseCustomEvent(JSONObject data) {
		try {
			// A missing "einfo", or one that is not an object, returns null without throwing.
			JSONObject eventInfo = data.optJSONObject("einfo");
			if(eventInfo == null) {
				return null;
			}

			CustomEvent customEvent = new CustomEvent();
			// An exception thrown by fromJSON is caught below, and the method returns null.
			customEvent.fromJSON(eventInfo);

			JSONObject senderInfo =  data.optJSONObject("remoteinfo");
			if(senderInfo != null) {
				customEvent.setSenderInfo(parseSenderInfo(senderInfo));
			}

			return customEvent;
		} catch (Exception e) {
			Logger.e(TAG, "Exception occurred while reading CustomEvent from sync message body", e);
		}
		return null;
	}

	private static SenderInfo parseSenderInfo(JSONObject senderInfoJson) {
		// optString returns an empty string for a missing key, so absent sender fields become
		// empty strings rather than null.
		String networkSessionId = senderInfoJson.optString(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID.toString());
		String friendlyName = senderInfoJson.optString(MetricsProperties.Key.REMOTE_FRIENDLY_NAME.toString());
		String deviceId = senderInfoJson.optString(MetricsProperties.Key.REMOTE_DEVICE_ID.toString());
		String deviceType = senderInfoJson.optString(MetricsProperties.Key.REMOTE_DEVICE_TYPE.toString());
		// The constructor takes the values in a different order from the one they are read in:
		// friendly name, device id, device type, then network session id.
		SenderInfo senderInfo = new SenderInfo(friendlyName, deviceId, deviceType, networkSessionId);
		return senderInfo;
	}

	/**
	 * Extracts the payload from a json object representing a Belsario message
	 * @param messageJson	The json object representing a Belsario message
	 * @return	a JSONObject containing the payload if it is present. NULL otherwise.
	 */
	@Nullable
	public static JSONObject getPayload(@NonNull JSONObject messageJson) {
		return messageJson.optJSONObject("payload");
	}

	/**
	 * Extracts the ns field from a json object representing a Belsario message
	 * @param messageJson	The json object representing a Belsario message
	 * @return	namespace if it is present. NULL otherwise.
	 */
	@Nullable
	public static String getNamespace(@NonNull JSONObject messageJson) {
		JSONObject cmd = messageJson.optJSONObject("cmd");
		if (cmd == null) return null;
		// optString yields an empty string when "ns" is missing. The method therefore returns null
		// only when "cmd" is absent or is not an object.
		return cmd.optString("ns");
	}

	/**
	 * Extracts the senderInfo from a json object representing a Belsario message
	 * @param messageJson	The json object representing a Belsario message
	 * @return	SenderInfo instance if the "remoteinfo" tag is present in the input message. NULL otherwise.
	 */
	@Nullable
	public static SenderInfo getSenderInfo(@NonNull JSONObject messageJson) {
		JSONObject senderInfoJson = messageJson.optJSONObject("remoteinfo");
		if (senderInfoJson == null) {
			return null;
		}
		return parseSenderInfo(senderInfoJson);
	}
}
