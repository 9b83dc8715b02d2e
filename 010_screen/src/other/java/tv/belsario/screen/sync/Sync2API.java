/*
 * Serializes video info, video status and ad status into JSON message bodies, and parses video
 * status and video info back out of them. Each add method nests one object under a fixed key
 * ("vinfo", "vstatus" or "adstatus") in the caller's body and returns that same body, so calls can
 * be chained on one message; any exception yields null instead. The readers build fresh objects
 * and copy only the keys present, so missing sections leave default values while a null result
 * means a parse error.
 */
package tv.belsario.screen.sync;

import java.util.Locale;

import org.json.JSONObject;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class Sync2API {
    public static final String LOG_TAG = Sync2API.class.getSimpleName();

    /**
     * Writes the guid, URL and live flag under "id", "url" and "islive"; a null body or info
     * throws inside the try and returns null.
     */
    public static JSONObject addVideoInfo(JSONObject body, VideoInfo vi) {
        JSONObject videoInfo = new JSONObject();

        try {
            videoInfo.put("id", vi.getGUID());
            videoInfo.put("url", vi.getVideoURL());
            videoInfo.put("islive", vi.isLive());

            body.put("vinfo", videoInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return body;
    }

    public static JSONObject addVideoStatus(JSONObject body, VideoStatus vs) {
        JSONObject videoStatus = new JSONObject();

        try {
            videoStatus.put("id", vs.mGUID);
            // Playback status is written with toString(), which getVideoStatus reverses by
            // upper-casing the text before valueOf.
            videoStatus.put("st", vs.mPlaybackStatus.toString());
            videoStatus.put("du", vs.mDuration);
            videoStatus.put("po", vs.mPosition);
            body.put("vstatus", videoStatus);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return body;
    }

    /**
     * Same layout as the video status plus the quartile under "qu"; no reader for "adstatus"
     * exists in this class.
     */
    public static JSONObject addAdStatus(JSONObject body, AdStatus as) {
        JSONObject adStatus = new JSONObject();

        try {
            adStatus.put("id", as.mGUID);
            adStatus.put("st", as.mPlaybackStatus.toString());
            adStatus.put("du", as.mDuration);
            adStatus.put("po", as.mPosition);
            adStatus.put("qu", as.mQuartile);
            body.put("adstatus", adStatus);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return body;
    }

    /**
     * A body without "vstatus" still yields a default VideoStatus rather than null, and a null
     * body throws inside the try and yields null.
     */
    public static VideoStatus getVideoStatus(JSONObject body) {
        VideoStatus videoStatus = new VideoStatus();

        try {
            if (body.has("vstatus")) {
                JSONObject vs = body.getJSONObject("vstatus");

                if (vs.has("id")) {
                    videoStatus.mGUID = vs.getString("id");
                }
                if (vs.has("du")) {
                    videoStatus.mDuration = vs.getInt("du");
                }
                if (vs.has("po")) {
                    videoStatus.mPosition = vs.getInt("po");
                }
                if (vs.has("st")) {
                    // Locale.ROOT keeps the case mapping independent of the device locale, for
                    // example Turkish dotted i; a name that matches no PlaybackStatus constant
                    // makes valueOf throw, so the whole result becomes null.
                    videoStatus.mPlaybackStatus = PlaybackStatus.valueOf(vs.getString("st").toUpperCase(Locale.ROOT));
                }
            }

            return videoStatus;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Basic fields come from "vinfo" and extended metadata from "vinfoext"; either section may be
     * absent.
     */
    public static VideoInfo getVideoInfo(JSONObject body) {
        VideoInfo videoInfo = new VideoInfo();

        try {
            if (body.has("vinfo")) {
                JSONObject vi = body.getJSONObject("vinfo");

                if (vi.has("id")) {
                    videoInfo.setGUID(vi.getString("id"));
                }
                if (vi.has("url")) {
                    videoInfo.setVideoURL(vi.getString("url"));
                }
                if (vi.has("islive")) {
                    videoInfo.setLive(vi.getBoolean("islive"));
                }
            }

            if (body.has("vinfoext")) {
                JSONObject vinfoext = body.getJSONObject("vinfoext");
                if (vinfoext.has("title")) {
                    videoInfo.setTitle(vinfoext.getString("title"));
                }
                if (vinfoext.has("desc")) {
                    videoInfo.setDescription(vinfoext.getString("desc"));
                }
                if (vinfoext.has("imgurl")) {
                    videoInfo.setImageURL(vinfoext.getString("imgurl"));
                }
                if (vinfoext.has("cuepoints")) {
                    // cuepoints are not parsed
                }
                if (vinfoext.has("custommetadata")) {
                    // getJSONObject throws when "custommetadata" is not an object, which discards
                    // the whole result.
                    videoInfo.setCustomMetadata(vinfoext.getJSONObject("custommetadata"));
                }
                if (vinfoext.has("protocoltype")) {
                    videoInfo.setProtocolType(vinfoext.getString("protocoltype"));
                }
                if (vinfoext.has("drmtype")) {
                    videoInfo.setDrmType(vinfoext.getString("drmtype"));
                }
                if (vinfoext.has("drmlicenseurl")) {
                    videoInfo.setDrmLicenseURL(vinfoext.getString("drmlicenseurl"));
                }
                if (vinfoext.has("drmcustomdata")) {
                    videoInfo.setDrmCustomData(vinfoext.getString("drmcustomdata"));
                }
                if (vinfoext.has("customstreaminfo")) {
                    // optJSONObject instead gives null for a non-object value, so a malformed
                    // "customstreaminfo" does not fail the parse.
                    videoInfo.setCustomStreamInfo(vinfoext.optJSONObject("customstreaminfo"));
                }
            }

        } catch (Exception e) {
            // Failures are logged as warnings here, while getVideoStatus returns null without
            // logging.
            Logger.w(LOG_TAG, e.getLocalizedMessage());
            return null;
        }

        Logger.d(LOG_TAG, videoInfo.toString());

        return videoInfo;
    }
}
