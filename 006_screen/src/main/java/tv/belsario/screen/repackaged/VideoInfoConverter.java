package tv.belsario.screen.repackaged;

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

/**
 * Converts between Cast media info and {@link VideoInfo}.
 */
@SuppressLint("LongLogTag")
public class VideoInfoConverter {

    public static final String LOG_TAG = "VZBSDK_GCTVConverter";

    /**
     * Converts {@link MediaLoadRequestData} to {@link VideoInfo}.
     *
     * @param request  the load request.
     *
     * @return  VideoInfo or null if the load request or its media info is null.
     */
    @Nullable
    public VideoInfo toVideoInfo(MediaLoadRequestData request) {
        Log.v(LOG_TAG, "convertLoadRequestToVideo");

        // If supplied video data is invalid/null, return a null video info.
        if (request == null) {
            return null;
        }

        MediaInfo mediaInfo = request.getMediaInfo();
        if (mediaInfo == null) {
            return null;
        }

        MediaMetadata mediaMetadata = mediaInfo.getMetadata();

        VideoInfo videoInfo = new VideoInfo();

        // One try block covers all steps. A customData without "guid" leaves GUID and LUID unset
        // and the remaining fields are still converted.
        try {
            if (mediaInfo.getCustomData() != null && mediaInfo.getCustomData().has("guid")) {
                videoInfo.setGUID(mediaInfo.getCustomData().getString("guid"));
                videoInfo.setLUID(mediaInfo.getCustomData().getString("guid"));
            }

            if (mediaMetadata != null) {
                videoInfo.setTitle(mediaMetadata.getString(MediaMetadata.KEY_TITLE));
                videoInfo.setSubtitle(mediaMetadata.getString(MediaMetadata.KEY_SUBTITLE));

                // Only the first image is kept. An empty image list leaves the image URL unset.
                if (mediaMetadata.getImages().size() > 0) {
                    videoInfo.setImageURL(mediaMetadata.getImages().get(0).getUrl().toString());
                }
            }

            // Prefer the content URL over the content ID when it is set.
            String videoUrl = mediaInfo.getContentId();
            if(mediaInfo.getContentUrl() != null) {
                videoUrl = mediaInfo.getContentUrl();
            }
            videoInfo.setVideoURL(videoUrl);
            // Only STREAM_TYPE_LIVE counts as live. Buffered or any other stream type maps to
            // false.
            boolean isLive = mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
            videoInfo.setLive(isLive);
            videoInfo.setProtocolType(mediaInfo.getContentType());

            if (mediaInfo.getCustomData() != null) {
                // Its own JSON failures are caught inside, so a missing custom key cannot stop the
                // track conversion below.
                appendCustomMetadata(videoInfo, mediaInfo.getCustomData());
            }

            // create list to hold converted media tracks
            List<VideoTrackInfo> videoTrackInfos = new ArrayList<>();

            if (mediaInfo.getMediaTracks() != null) {
                for (MediaTrack mediaTrack : mediaInfo.getMediaTracks()) {
                    VideoTrackInfo videoTrackInfo = toVideoTrackInfo(mediaTrack);
                    videoTrackInfos.add(videoTrackInfo);
                }
            }
            // Reached only if no JSONException came first. The tracks are then set, as an empty
            // list when the media has none.
            videoInfo.setTracks(videoTrackInfos);

        } catch (JSONException e) {
            Logger.e(LOG_TAG, "JSONException occurred while converting MediaLoadRequest to VideoInfo", e);
        }

        return videoInfo;

    }

    /**
     * Converts {@link VideoInfo} to {@link MediaInfo}.
     *
     * @param videoInfo  the video info.
     *
     * @return  MediaInfo, never null.
     */
    public MediaInfo toMediaInfo(VideoInfo videoInfo) {

        // Convert video to media info
        int mediaStreamType = videoInfo.isLive() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;

        String mimeType = videoInfo.getProtocolType();

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, videoInfo.getTitle());
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, videoInfo.getSubtitle());
        if (videoInfo.getImageURL() != null) {
            movieMetadata.addImage(new WebImage(Uri.parse(videoInfo.getImageURL()), 0, 0));
        }

        // These keys must stay in step with the ones toVideoInfo and appendCustomMetadata read
        // back, or a round trip loses data. A null value from videoInfo leaves its key out.
        JSONObject customMetadata = new JSONObject();
        try {
            customMetadata.put("vzbVersion", "4.2.6-rc2-presence");
            customMetadata.put("vzbSenderOS", "android_tv");

            customMetadata.put("guid", videoInfo.getGUID());

            JSONObject drmInfo = new JSONObject();
            drmInfo.put("drmType", videoInfo.getDrmType());
            drmInfo.put("drmLicenseURL", videoInfo.getDrmLicenseURL());
            drmInfo.put("drmCustomData", videoInfo.getDrmCustomData());
            customMetadata.put("drmInfo", drmInfo);
            customMetadata.put("customStreamInfo", videoInfo.getCustomStreamInfo());
            customMetadata.put("customMetadata", videoInfo.getCustomMetadata());

        } catch (JSONException e) {
            // A failed put is only logged. The MediaInfo is still built with the keys added before
            // it.
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }

        List<MediaTrack> mediaTracks = new ArrayList<>();
        List<VideoTrackInfo> videoTrackInfos = videoInfo.getTracks();

        if (videoTrackInfos != null) {
            for (VideoTrackInfo videoTrackInfo : videoTrackInfos) {
                try {
                    MediaTrack movieTrack = toMediaTrack(videoTrackInfo);
                    mediaTracks.add(movieTrack);
                } catch (IllegalArgumentException e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }

            }
        }

        // Fall back to the guid, then to UNKNOWN, when the URL is empty
        String contentId;
        String videoUrl = videoInfo.getVideoURL();
        // For example, a null or empty URL with GUID "abc123" gives content ID "abc123". If the
        // GUID is also empty, the content ID is "UNKNOWN".
        if (TextUtils.isEmpty(videoUrl)) {
            Logger.w(LOG_TAG, "Using guid as contentID because URL is empty");

            contentId = videoInfo.getGUID();
            if(TextUtils.isEmpty(contentId)) {
                Logger.w(LOG_TAG, "Using UNKNOWN as content ID because URL and GUID are empty");
                contentId = "UNKNOWN";
            }
        } else {
            contentId = videoUrl;
        }

        return new MediaInfo.Builder(contentId)
                .setStreamType(mediaStreamType)
                .setContentType(mimeType)
                .setMetadata(movieMetadata)
                .setCustomData(customMetadata)
                .setMediaTracks(mediaTracks)
                .build();

    }

    /**
     * Converts {@link MediaTrack} to {@link VideoTrackInfo} object.
     *
     * @param mediaTrack the Cast API specific media track object.
     *
     * @return VideoTrackInfo
     */
    public VideoTrackInfo toVideoTrackInfo(MediaTrack mediaTrack) {

        VideoTrackInfo.Builder videoTrackInfoBuilder =
                    new VideoTrackInfo.Builder(mediaTrack.getId(),
                        mediaTrack.getType())
                    .setContentId(mediaTrack.getContentId())
                    .setContentType(mediaTrack.getContentType())
                    .setLanguage(mediaTrack.getLanguage())
                    .setName(mediaTrack.getName());

        // This second setLanguage overrides the string language set above. A track without a
        // locale defaults to English.
        return videoTrackInfoBuilder.setLanguage(mediaTrack.getLanguageLocale() != null ? mediaTrack.getLanguageLocale() : Locale.ENGLISH)
                .setSubtype(mediaTrack.getSubtype())
                .setCustomData(mediaTrack.getCustomData())
                .build();

    }

    /**
     * Converts {@link VideoTrackInfo} to {@link MediaTrack}.
     * @param videoTrackInfo VideoTrackInfo that is to be converted.
     * @return Cast API specific MediaTrack object.
     */
    public MediaTrack toMediaTrack(VideoTrackInfo videoTrackInfo) throws IllegalArgumentException {
        // Can throw IllegalArgumentException. toMediaInfo catches it per track, so one bad track
        // does not fail the whole conversion.
        return new
                MediaTrack.Builder(videoTrackInfo.getId(), toCastTrackType(videoTrackInfo))
                .setContentId(videoTrackInfo.getContentId())
                .setContentType(videoTrackInfo.getContentType())
                .setCustomData(videoTrackInfo.getCustomData())
                .setLanguage(videoTrackInfo.getLanguage())
                .setName(videoTrackInfo.getName())
                .setSubtype(toCastTrackSubtype(videoTrackInfo))
                .build();
    }

    // Helper methods

    public final void appendCustomMetadata(VideoInfo videoInfo, JSONObject customData) {

        try {
            // A missing "customMetadata" or "customStreamInfo" leaves it null. Each other lookup
            // throws on a missing key, so the first missing one leaves all later ones unset. For
            // example, with no "drmInfo" the custom metadata and stream info are kept but all
            // three DRM fields are lost.
            videoInfo.setCustomMetadata(customData.optJSONObject("customMetadata"));
            videoInfo.setCustomStreamInfo(customData.optJSONObject("customStreamInfo"));
            videoInfo.setDrmType(customData.getJSONObject("drmInfo").getString("drmType"));
            videoInfo.setDrmLicenseURL(customData.getJSONObject("drmInfo").getString("drmLicenseURL"));
            videoInfo.setDrmCustomData(customData.getJSONObject("drmInfo").getString("drmCustomData"));

            customData.has("cuepoints");

        } catch (JSONException e) {
            Logger.e(LOG_TAG, "JSONException occurred while appending custom metadata during conversion of MediaLoadRequest to VideoInfo", e);
        }
    }

    public final int toCastTrackType(VideoTrackInfo videoTrackInfo){
        switch (videoTrackInfo.getType()) {
            // Types 1 to 3 pass through unchanged. Any other value maps to 0.
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
        }
        return 0;
    }

    public final int toCastTrackSubtype(VideoTrackInfo videoTrackInfo) {
        switch (videoTrackInfo.getSubtype()) {
            // Subtypes 0 to 5 pass through unchanged. Any other value maps to -1.
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
        }
        return -1;
    }
}
