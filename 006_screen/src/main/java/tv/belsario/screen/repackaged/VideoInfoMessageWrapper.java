/*
 * Holds one VideoInfoMessage and copies video details into and out of it. toVideoInfo builds an
 * API-side VideoInfo from the message, while copyFromVideoInfo and copyFromMediaInfo write into
 * the message from a VideoInfo or from a Cast MediaInfo, so the wrapped message is the state every
 * method shares. The final helper methods convert track lists between the sync-layer and API
 * VideoTrackInfo types, and from Cast MediaTrack objects, and each fills in English when a track
 * has no language. Custom metadata, stream info and DRM fields travel inside a JSON custom-data
 * object that appendCustomData unpacks.
 */
package tv.belsario.screen.repackaged;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.sync.message.VideoInfoMessage;
import tv.belsario.utils.Logger;

@SuppressLint("LongLogTag")
public class VideoInfoMessageWrapper {

    public static final String LOG_TAG = "VZBSDK_VideoInfoMessageWrapper";

    /**
     * Every copy method writes into this one message in place, so any holder of it sees the
     * changes.
     */
    @NonNull
    public final VideoInfoMessage message;

    public VideoInfoMessageWrapper(@NonNull VideoInfoMessage message) {

        this.message = message;
    }

    /**
     * Returns a new VideoInfo on each call; when the message has no tracks, the result's track
     * list stays as VideoInfo creates it.
     */
    public VideoInfo toVideoInfo() {

        VideoInfo belsarioMessage = new VideoInfo();

        belsarioMessage.setGUID(message.getGUID());
        belsarioMessage.setLUID(message.getLUID());
        belsarioMessage.setTitle(message.getTitle());
        belsarioMessage.setSubtitle(message.getSubTitle());
        belsarioMessage.setDescription(message.getVideoDescription());
        belsarioMessage.setImageURL(message.getImageURL());
        belsarioMessage.setVideoURL(message.getVideoURL());
        belsarioMessage.setLive(message.isLive());
        belsarioMessage.setProtocolType(message.getProtocolType());

        // Populate custom data

        belsarioMessage.setCustomMetadata(message.getCustomMetadata());
        belsarioMessage.setCustomStreamInfo(message.getCustomStreamInfo());
        belsarioMessage.setDrmType(message.getDrmType());
        belsarioMessage.setDrmLicenseURL(message.getDrmLicenseURL());
        belsarioMessage.setDrmCustomData(message.getDrmCustomData());

        if( message.getTracks() != null) {
            List<VideoTrackInfo> tracks = toVideoTrackInfos(message.getTracks());
            belsarioMessage.setTracks(tracks);
        }

        return belsarioMessage;
    }

    /**
     * Returns null rather than an empty list when the message has no tracks, so callers must
     * check; otherwise it returns a newly built list.
     */
    @Nullable
    public List<VideoTrackInfo> getVideoTracks() {

        if( message.getTracks() != null) {
            List<VideoTrackInfo> tracks = toVideoTrackInfos(message.getTracks());
            return tracks;
        }

        return null;
    }

    /**
     * Only fields whose sources are present are overwritten, and any exception is logged and
     * swallowed, so a failure part way leaves the fields already written in place.
     */
    public void copyFromMediaInfo(@NonNull  MediaInfo mediaInfo) {

        Log.v(LOG_TAG, "copy media info to video info message");
        MediaMetadata metadata = mediaInfo.getMetadata();

        try {

            // GUID, LUID

            if (mediaInfo.getCustomData() != null) {
                // Both identifiers come from the same "guid" key; optString yields an empty string
                // when the key is missing.
                message.setGUID(mediaInfo.getCustomData().optString("guid"));
                message.setLUID(mediaInfo.getCustomData().optString("guid"));
            }

            // Title, subtitle

            if (metadata != null) {
                message.setTitle(metadata.getString(MediaMetadata.KEY_TITLE));
                message.setSubTitle(metadata.getString(MediaMetadata.KEY_SUBTITLE));
                // Only the first image is used, as the thumbnail URL.
                if (metadata.getImages().size() > 0) {
                    String thumbnailURL = ((WebImage) metadata.getImages().get(0)).getUrl().toString();
                    message.setImageURL(thumbnailURL);
                }
            }

            // Video URL

            String mediaURL = mediaInfo.getContentId();
            // A content URL, when set, wins over the content ID: with ID "abc" and a URL present
            // the URL is used, and with the URL null "abc" is used.
            if (mediaInfo.getContentUrl() != null) {
                mediaURL = mediaInfo.getContentUrl();
            }
            message.setVideoURL(mediaURL);

            // Stream Type

            boolean isStreamTypeLive = (mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE);
            // Any stream type other than STREAM_TYPE_LIVE, including buffered or unknown, counts
            // as not live.
            message.setIsLive(isStreamTypeLive);

            // Protocol type

            message.setProtocolType(mediaInfo.getContentType());

            // Custom Data

            if (mediaInfo.getCustomData() != null) {
                appendCustomData(mediaInfo.getCustomData());
            }

            // Tracks

            List<tv.belsario.sync.message.VideoTrackInfo> tracks = new ArrayList<>();
            // Unlike copyFromVideoInfo, this method always replaces the tracks, using an empty
            // list when the MediaInfo has none.
            if (mediaInfo.getMediaTracks() != null) {
                for (MediaTrack mediaTrack : mediaInfo.getMediaTracks()) {
                    tracks.add(fromMediaTrack(mediaTrack));
                }
            }

            message.setTracks(tracks);

        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception occurred while converting MediaLoadRequest to VideoInfo", e);
        }
    }

    /**
     * Copies every field unconditionally, nulls included, except the tracks, which keep their old
     * value when the VideoInfo has none.
     */
    public void copyFromVideoInfo(@NonNull VideoInfo videoInfo) {

        message.setGUID(videoInfo.getGUID());
        message.setLUID(videoInfo.getLUID());

        message.setTitle(videoInfo.getTitle());
        message.setSubTitle(videoInfo.getSubtitle());
        message.setVideoDescription(videoInfo.getDescription());
        message.setImageURL(videoInfo.getImageURL());
        message.setVideoURL(videoInfo.getVideoURL());
        message.setIsLive(videoInfo.isLive());
        message.setProtocolType(videoInfo.getProtocolType());

        // Populate custom data

        message.setCustomMetadata(videoInfo.getCustomMetadata());
        message.setCustomStreamInfo(videoInfo.getCustomStreamInfo());
        message.setDrmType(videoInfo.getDrmType());
        message.setDrmLicenseURL(videoInfo.getDrmLicenseURL());
        message.setDrmCustomData(videoInfo.getDrmCustomData());

        if( videoInfo.getTracks() != null) {
            List<tv.belsario.sync.message.VideoTrackInfo> tracks = toSyncTrackInfos(videoInfo.getTracks());
            message.setTracks(tracks);
        }
    }

    /**
     * Replaces the message's tracks entirely; an empty input list leaves the message with no
     * tracks.
     */
    public void setTracksFromMediaTracks(@NonNull List<MediaTrack> tracks) {
        List<tv.belsario.sync.message.VideoTrackInfo> videoTrackInfos = new ArrayList<>();
        for (MediaTrack mediaTrack : tracks) {
            videoTrackInfos.add(fromMediaTrack(mediaTrack));
        }
        message.setTracks(videoTrackInfos);
    }

    @Override
    @NonNull
    public String toString() {

        // Builds a complete VideoInfo on every call, so logging this wrapper costs a full
        // conversion.
        return toVideoInfo().toString();
    }

    /**
     * The result keeps the input's order and size; an empty input gives an empty list.
     */
    public final List<VideoTrackInfo> toVideoTrackInfos(@NonNull List<tv.belsario.sync.message.VideoTrackInfo> syncTrackInfos) {

        List<VideoTrackInfo> tracks = new ArrayList<>();
        for( tv.belsario.sync.message.VideoTrackInfo trackInfo : syncTrackInfos ) {
            tracks.add(fromSyncTrackInfo( trackInfo ));
        }

        return tracks;
    }

    public final VideoTrackInfo fromSyncTrackInfo(@NonNull tv.belsario.sync.message.VideoTrackInfo syncTrackInfo) {

        // setLanguage is called twice; the later call supplies Locale.ENGLISH's code "en" when the
        // source language is null.
        VideoTrackInfo trackInfo = new VideoTrackInfo.Builder(syncTrackInfo.getId(), syncTrackInfo.getType())
                .setContentId(syncTrackInfo.getContentId())
                .setContentType(syncTrackInfo.getContentType())
                .setLanguage(syncTrackInfo.getLanguage())
                .setName(syncTrackInfo.getName())
                .setLanguage(syncTrackInfo.getLanguage() != null ? syncTrackInfo.getLanguage() : Locale.ENGLISH.getLanguage())
                .setSubtype(syncTrackInfo.getSubtype())
                .setCustomData(syncTrackInfo.getCustomData())
                .build();

        return trackInfo;
    }

    // Updates the custom field in VideoInfo Message
    public final void appendCustomData(@NonNull JSONObject customData) {

        // Each of the three sections overwrites the message only when its key holds a JSON object;
        // a missing key or a value that is not an object leaves the old value.
        try {

            // Custom metadata

            JSONObject jsonCustomMetadata = customData.optJSONObject("customMetadata");
            if (jsonCustomMetadata != null) {
                message.setCustomMetadata(jsonCustomMetadata);
            }

            // Custom stream info

            JSONObject jsonCustomStreamInfo = customData.optJSONObject("customStreamInfo");
            if (jsonCustomStreamInfo != null) {
                message.setCustomStreamInfo(jsonCustomStreamInfo);
            }

            // DRM info

            JSONObject jsonDrmInfo = customData.optJSONObject("drmInfo");
            if (jsonDrmInfo != null) {
                // Inside drmInfo, each missing subkey becomes an empty string through optString
                // and replaces any earlier DRM value.
                message.setDrmType(jsonDrmInfo.optString("drmType"));
                message.setDrmLicenseURL(jsonDrmInfo.optString("drmLicenseURL"));
                message.setDrmCustomData(jsonDrmInfo.optString("drmCustomData"));
            }

            // Cue points are checked for but not used
            customData.has("cuepoints");

        } catch (Exception e) {
            // Errors are logged, not rethrown, so copyFromMediaInfo goes on to the tracks after a
            // failure here.
            Logger.e(LOG_TAG, "Exception occurred while appending custom data to sync message = " + message.getClass().getSimpleName(), e);
        }
    }


    public final tv.belsario.sync.message.VideoTrackInfo fromMediaTrack(@NonNull MediaTrack track) {

        // Here the second language value is a Locale from getLanguageLocale, falling back to
        // Locale.ENGLISH, rather than a string as in the other two converters.
        tv.belsario.sync.message.VideoTrackInfo trackInfo = new tv.belsario.sync.message.VideoTrackInfo.Builder(track.getId(), track.getType())
                .setContentId(track.getContentId())
                .setContentType(track.getContentType())
                .setLanguage(track.getLanguage())
                .setName(track.getName())
                .setLanguage(track.getLanguageLocale() != null ? track.getLanguageLocale() : Locale.ENGLISH)
                .setSubtype(track.getSubtype())
                .setCustomData(track.getCustomData())
                .build();

        return trackInfo;
    }

    public final List<tv.belsario.sync.message.VideoTrackInfo> toSyncTrackInfos(@NonNull List<VideoTrackInfo> videoTrackInfos) {

        List<tv.belsario.sync.message.VideoTrackInfo> tracks = new ArrayList<>();
        for( VideoTrackInfo trackInfo : videoTrackInfos ) {
            tracks.add(toSyncTrackInfo( trackInfo ));
        }

        return tracks;
    }

    public final tv.belsario.sync.message.VideoTrackInfo toSyncTrackInfo(@NonNull VideoTrackInfo videoTrackInfo) {

        // Works like fromSyncTrackInfo in the opposite direction, with the same "en" fallback when
        // no language is set.
        tv.belsario.sync.message.VideoTrackInfo trackInfo = new tv.belsario.sync.message.VideoTrackInfo.Builder(videoTrackInfo.getId(), videoTrackInfo.getType())
                .setContentId(videoTrackInfo.getContentId())
                .setContentType(videoTrackInfo.getContentType())
                .setLanguage(videoTrackInfo.getLanguage())
                .setName(videoTrackInfo.getName())
                .setLanguage(videoTrackInfo.getLanguage() != null ? videoTrackInfo.getLanguage() : Locale.ENGLISH.getLanguage())
                .setSubtype(videoTrackInfo.getSubtype())
                .setCustomData(videoTrackInfo.getCustomData())
                .build();

        return trackInfo;
    }
}
