/*
 * Converts between Cast media descriptions and the app's VideoInfo in both directions.
 * mediaLoadRequestToVideoinfo reads an incoming load request's MediaInfo, metadata, custom data
 * JSON and tracks into a VideoInfo, passing the custom JSON to appendCustomMetadata and each track
 * to mediaTrackTypeToVideoTrackType. videoInfoToMediaInfo goes the other way: it builds movie
 * metadata, a custom data JSON with a nested drmInfo object, and a track list through
 * videoTrackTypeToMediaTrackType, whose int type and subtype codes are mapped by two switch
 * helpers. The "guid", "drmInfo", "customStreamInfo" and "customMetadata" keys written on one side
 * are the ones read back on the other. No state is kept between calls apart from the log tag.
 */
package tv.belsario.screen.model.sync.implementations.atv;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.utils.Logger;

@SuppressLint("LongLogTag")
public class GCTVConverter
{

	private final static String LOG_TAG = "VZBSDK_GCTVConverter";

	/**
	 * Returns null when the request or its MediaInfo is null. A JSONException aborts the
	 * conversion midway, and the VideoInfo keeps only the fields set before the failure. Custom
	 * data without "guid" leaves GUID and LUID unset and the rest is still converted.
	 */
	@Nullable
	public VideoInfo mediaLoadRequestToVideoinfo(MediaLoadRequestData mediaLoadRequestData)
	{
		Log.v(LOG_TAG, "convertLoadRequestToVideo");

		if (null == mediaLoadRequestData)
			return null;

		MediaInfo mediaInfo = mediaLoadRequestData.getMediaInfo();

		if (null == mediaInfo)
			return null;

		MediaMetadata md = mediaInfo.getMetadata();

		// The VideoInfo is created before the try, so a JSONException still returns the partly
		// filled object rather than null.
		VideoInfo vi = new VideoInfo();
		try {

			// Use the guid from the custom data as both GUID and LUID
			if (null != mediaInfo.getCustomData() && mediaInfo.getCustomData().has("guid")) {
				vi.setGUID(mediaInfo.getCustomData().getString("guid"));
				vi.setLUID(mediaInfo.getCustomData().getString("guid"));
			}

			// Without metadata, title, subtitle and image URL all stay unset; metadata with an
			// empty image list leaves only the image URL unset.
			if (null != md) {
				// Use metadata items if available
				vi.setTitle(md.getString(MediaMetadata.KEY_TITLE));
				vi.setSubtitle(md.getString(MediaMetadata.KEY_SUBTITLE));

				// Only the first image is used
				if (md.getImages().size() > 0) {
					vi.setImageURL(md.getImages().get(0).getUrl().toString());
				}
			}

			String videoUrl = mediaInfo.getContentId();
			// Example: content ID "abc" with a content URL set yields that URL, and with no
			// content URL "abc" is used.
			if (null != mediaInfo.getContentUrl()) {
				// Prefer the content URL when it is set
				videoUrl = mediaInfo.getContentUrl();
			}
			vi.setVideoURL(videoUrl);

			// VOD vs. Live
			vi.setLive(mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE);

			// Protocol type
			// e.g. application/dash+xml, application/x-mpegURL etc
			vi.setProtocolType(mediaInfo.getContentType());

			// Append generic custom metadata to the VideoInfo
			if (null != mediaInfo.getCustomData()) {
				// appendCustomMetadata catches its own JSONException, so a failure there does not
				// stop the track conversion below.
				appendCustomMetadata(vi, mediaInfo.getCustomData());
			}

			//Append tracks
			List<VideoTrackInfo> videoTrackInfoList = new ArrayList<VideoTrackInfo>();
			// A request with no track list still gets an empty, non-null track list on the
			// VideoInfo.
			if (null != mediaInfo.getMediaTracks()) {
				for (MediaTrack mediaTrack : mediaInfo.getMediaTracks()) {
					videoTrackInfoList.add(mediaTrackTypeToVideoTrackType(mediaTrack));
				}
			}
			vi.setTracks(videoTrackInfoList);

		} catch (JSONException e) {
			Logger.e(LOG_TAG, "JSONException occurred while converting MediaLoadRequest to VideoInfo", e);
		}

		return vi;
	}

	public MediaInfo videoInfoToMediaInfo(VideoInfo videoInfo)
	{

		// ----------------------------
		// / Required Parameters
		// ----------------------------

		// streamType
		int streamType = MediaInfo.STREAM_TYPE_NONE;
		// Only live or buffered is produced, so STREAM_TYPE_NONE never reaches the built
		// MediaInfo.
		boolean isLive = videoInfo.isLive();
		if (isLive) {
			streamType = MediaInfo.STREAM_TYPE_LIVE;
		} else {
			streamType = MediaInfo.STREAM_TYPE_BUFFERED;
		}

		// contentType
		String contentType = videoInfo.getProtocolType();

		// metadata is always sent as the movie type
		MediaMetadata metadata = new MediaMetadata(
				MediaMetadata.MEDIA_TYPE_MOVIE);
		metadata.putString(MediaMetadata.KEY_TITLE, videoInfo.getTitle());
		metadata.putString(MediaMetadata.KEY_SUBTITLE, videoInfo.getSubtitle());
		// A null image URL adds no image, so converting the result back finds an empty image list
		// and leaves the image URL unset.
		if (null != videoInfo.getImageURL()) {
			metadata.addImage(new WebImage(Uri.parse(videoInfo.getImageURL()), 0, 0));
		}

		// Added extra information in the custom Data section
		JSONObject customData = new JSONObject();
		try {
			customData.put("vzbVersion", "1.0");
			customData.put("vzbSenderOS", "android_tv");
			// org.json drops a key whose value is null, so a VideoInfo with no GUID yields custom
			// data without "guid", and converting it back leaves GUID and LUID unset.
			customData.put("guid", videoInfo.getGUID());

			// drmInfo is always added, but its null entries are dropped the same way; if drmType
			// is null, appendCustomMetadata stops at that missing key and sets none of the three
			// DRM fields.
			JSONObject drmInfo = new JSONObject();
			drmInfo.put("drmType", videoInfo.getDrmType());
			drmInfo.put("drmLicenseURL", videoInfo.getDrmLicenseURL());
			drmInfo.put("drmCustomData", videoInfo.getDrmCustomData());
			customData.put("drmInfo", drmInfo);

			customData.put("customStreamInfo", videoInfo.getCustomStreamInfo());
			customData.put("customMetadata", videoInfo.getCustomMetadata());
		}
		catch (JSONException e) {
			// Keys put before a failure stay in customData, and the MediaInfo is still built with
			// that partial object.
			Logger.w(LOG_TAG, e.getLocalizedMessage());
		}

		List<MediaTrack> mediaTracks = new ArrayList<MediaTrack>();
		List<VideoTrackInfo> videoTrackInfoList = videoInfo.getTracks();
		if (null != videoTrackInfoList) {
			for (VideoTrackInfo videoTrackInfo : videoTrackInfoList) {
				// The try is per track, so a rejected track is logged and skipped while the rest
				// are kept; three tracks with the second rejected give two MediaTracks.
				try {
					MediaTrack mediaTrack = videoTrackTypeToMediaTrackType(videoTrackInfo);
					mediaTracks.add(mediaTrack);
				}
				catch (IllegalArgumentException e) {
					Logger.w(LOG_TAG, e.getLocalizedMessage());
				}
			}
		}

		//Content ID is a required parameter
		String contentID = videoInfo.getVideoURL();
		// TextUtils.isEmpty treats null and "" alike; an empty URL with GUID "g1" gives content ID
		// "g1", and both empty give "UNKNOWN".
		if (TextUtils.isEmpty(contentID)) {
			Logger.w(LOG_TAG, "Using guid as contentID because URL is empty");
			contentID = videoInfo.getGUID();	//Fallback to GUID if video URL is not available
			if (TextUtils.isEmpty(contentID)) {
				Logger.w(LOG_TAG, "Using UNKNOWN as content ID because URL and GUID are empty");
				contentID = "UNKNOWN";
			}
		}

		// The track list passed here is never null, only possibly empty.
		MediaInfo mediaInfo = new MediaInfo.Builder(contentID)
				.setStreamType(streamType)
				.setContentType(contentType)
				.setMetadata(metadata)
				.setCustomData(customData)
				.setMediaTracks(mediaTracks)
				.build();

		return mediaInfo;
	}

	/**
	 * Fields are read in order. A missing "customMetadata" or "customStreamInfo" leaves it null;
	 * any other first missing key stops the rest. For example, custom data
	 * without "drmInfo" keeps customMetadata and customStreamInfo but sets no DRM fields.
	 */
	private void appendCustomMetadata(VideoInfo videoInfo, JSONObject customMetadata)
	{
		try {
			// The whole custom data object is read at top level, the same layout
			// videoInfoToMediaInfo writes.
			JSONObject belsarioStreamInfo = customMetadata;
			// optJSONObject returns null for a missing key or a non-object value, so these two
			// lines never throw.
			videoInfo.setCustomMetadata(belsarioStreamInfo.optJSONObject("customMetadata"));
			videoInfo.setCustomStreamInfo(belsarioStreamInfo.optJSONObject("customStreamInfo"));
			// drmInfo is looked up again for each field, and each getString throws on a missing
			// key; a missing drmLicenseURL keeps drmType but skips drmLicenseURL and
			// drmCustomData.
			videoInfo.setDrmType(belsarioStreamInfo.getJSONObject("drmInfo").getString("drmType"));
			videoInfo.setDrmLicenseURL(belsarioStreamInfo.getJSONObject("drmInfo").getString("drmLicenseURL"));
			videoInfo.setDrmCustomData(belsarioStreamInfo.getJSONObject("drmInfo").getString("drmCustomData"));

			if (customMetadata.has("cuepoints")) {
			}

		} catch (JSONException jsonException) {
			Logger.e(LOG_TAG, "JSONException occurred while appending custom metadata during conversion of MediaLoadRequest to VideoInfo", jsonException);

		}

	}

	//com.google.android.gms.cast.MediaTrack <-> tv.belsario.screen.api.messages.VideoTrackInfo
	public VideoTrackInfo mediaTrackTypeToVideoTrackType(MediaTrack mediaTrack)
	{
		// Id and type are passed through unchanged; the later setLanguage call passes the track's
		// locale, or Locale.ENGLISH when the track has none.
		VideoTrackInfo.Builder builder = new VideoTrackInfo.Builder(mediaTrack.getId(), mediaTrack.getType())
				.setContentId(mediaTrack.getContentId())
				.setContentType(mediaTrack.getContentType())
				.setLanguage(mediaTrack.getLanguage())
				.setName(mediaTrack.getName())
				.setLanguage(null != mediaTrack.getLanguageLocale() ? mediaTrack.getLanguageLocale() : Locale.ENGLISH)
				.setSubtype(mediaTrack.getSubtype())
				.setCustomData(mediaTrack.getCustomData());
		VideoTrackInfo videoTrackInfo = builder.build();

		return videoTrackInfo;
	}

	//com.google.android.gms.cast.MediaTrack <-> tv.belsario.screen.api.messages.VideoTrackInfo
	MediaTrack videoTrackTypeToMediaTrackType(VideoTrackInfo videoTrackInfo) throws IllegalArgumentException
	{
		// Both codes go through the switch helpers below; the declared IllegalArgumentException is
		// what videoInfoToMediaInfo catches for each track.
		int mediaTrackType = getMediaTrackType(videoTrackInfo);
		int mediaTrackSubtype = getMediaTrackSubtype(videoTrackInfo);
		MediaTrack.Builder builder = new MediaTrack.Builder(videoTrackInfo.getId(), mediaTrackType)
				.setContentId(videoTrackInfo.getContentId())
				.setContentType(videoTrackInfo.getContentType())
				.setCustomData(videoTrackInfo.getCustomData())
				.setLanguage(videoTrackInfo.getLanguage())
				.setName(videoTrackInfo.getName())
				.setSubtype(mediaTrackSubtype);
		MediaTrack mediaTrack = builder.build();

		return mediaTrack;
	}

	private int getMediaTrackType(VideoTrackInfo videoTrackInfo)
	{
		int mediaTrackType = MediaTrack.TYPE_UNKNOWN;
		// Example: type 2 gives TYPE_AUDIO, while 0 or any unlisted value such as 7 gives
		// TYPE_UNKNOWN.
		switch (videoTrackInfo.getType()) {
			case 1:
				mediaTrackType = MediaTrack.TYPE_TEXT;
				break;
			case 2:
				mediaTrackType = MediaTrack.TYPE_AUDIO;
				break;
			case 3:
				mediaTrackType = MediaTrack.TYPE_VIDEO;
				break;
			case 0:
			default:
				mediaTrackType = MediaTrack.TYPE_UNKNOWN;
				break;
		}
		return mediaTrackType;
	}

	private int getMediaTrackSubtype(VideoTrackInfo videoTrackInfo)
	{
		int mediaTrackSubtype = MediaTrack.SUBTYPE_NONE;
		// Example: 2 gives SUBTYPE_CAPTIONS and 0 gives SUBTYPE_NONE, while -1 and any value
		// outside -1 to 5, such as 9, give SUBTYPE_UNKNOWN.
		switch (videoTrackInfo.getSubtype()) {
			case -1:
				mediaTrackSubtype = MediaTrack.SUBTYPE_UNKNOWN;
				break;
			case 0:
				mediaTrackSubtype = MediaTrack.SUBTYPE_NONE;
				break;
			case 1:
				mediaTrackSubtype = MediaTrack.SUBTYPE_SUBTITLES;
				break;
			case 2:
				mediaTrackSubtype = MediaTrack.SUBTYPE_CAPTIONS;
				break;
			case 3:
				mediaTrackSubtype = MediaTrack.SUBTYPE_DESCRIPTIONS;
				break;
			case 4:
				mediaTrackSubtype = MediaTrack.SUBTYPE_CHAPTERS;
				break;
			case 5:
				mediaTrackSubtype = MediaTrack.SUBTYPE_METADATA;
				break;
			default:
				mediaTrackSubtype = MediaTrack.SUBTYPE_UNKNOWN;
				break;
		}
		return mediaTrackSubtype;
	}

}
