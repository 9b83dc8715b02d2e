/*
 * Converts between the sync message JSON and the video and ad message objects. The add* methods
 * build one nested object under "vinfo", "vinfoext", "vstatus" or "adstatus", put it into the
 * caller's body and return that same body. The get* methods read those keys back and leave fields
 * unset when a key is absent. Short field keys (id, st, du, po, qu) are shared by both directions,
 * so a change to one side must match the other.
 */
package tv.belsario.screen.sync;

import java.util.Locale;

import org.json.JSONObject;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class Sync2API {
    
    public static final String LOG_TAG = Sync2API.class.getSimpleName();

    /**
     * The nested object goes into the body only after every field succeeds, so on any exception
     * the body is left without "vinfo" and null is returned.
     */
    public static JSONObject addVideoInfo(JSONObject body, VideoInfo vi) {
        JSONObject videoInfo = new JSONObject();
        try {
            videoInfo.put("id", vi.getGUID());
            videoInfo.put("url", vi.getVideoURL());
            videoInfo.put("islive", vi.isLive());
            body.put("vinfo", videoInfo);
            return body;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Unlike the other add methods, a failure here still returns the body, just without
     * "vinfoext", so callers cannot tell from the result that it failed.
     */
    public static JSONObject addExtendedVideoInfo(JSONObject body, VideoInfo vi) {
        try {
            JSONObject extendedVideoInfo = new JSONObject();
            extendedVideoInfo.put("title", vi.getTitle());
            extendedVideoInfo.put("desc", vi.getDescription());
            extendedVideoInfo.put("imgurl", vi.getImageURL());
            body.put("vinfoext", extendedVideoInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return body;
    }
    
    public static JSONObject addVideoStatus(JSONObject body, VideoStatus vs) {
        JSONObject videoStatus = new JSONObject();
        try {
            videoStatus.put("id", vs.mGUID);
            // getVideoStatus upper-cases this text and passes it to valueOf, so a string that
            // matches no PlaybackStatus constant makes that parse return null.
            videoStatus.put("st", vs.mPlaybackStatus.toString());
            videoStatus.put("du", vs.getDuration());
            videoStatus.put("po", vs.getPosition());
            body.put("vstatus", videoStatus);
            return body;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static JSONObject addAdStatus(JSONObject body, AdStatus as) {
        JSONObject adStatus = new JSONObject();
        try {
            adStatus.put("id", as.mGUID);
            adStatus.put("st", as.mPlaybackStatus.toString());
            adStatus.put("du", as.getDuration());
            adStatus.put("po", as.getPosition());
            adStatus.put("qu", as.mQuartile);
            body.put("adstatus", adStatus);
            return body;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * A body without "vstatus" yields a default VideoStatus rather than null. Null comes back only
     * when parsing throws.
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
                    // getInt throws on a non-numeric value, and the exception turns the whole
                    // result into null.
                    videoStatus.setDuration(vs.getInt("du"));
                }
                if (vs.has("po")) {
                    videoStatus.setPosition(vs.getInt("po"));
                }
                if (vs.has("st")) {
                    // Locale.ROOT keeps upper-casing independent of the device language, for
                    // example the Turkish dotted and dotless i.
                    videoStatus.mPlaybackStatus = PlaybackStatus.valueOf(vs.getString("st").toUpperCase(Locale.ROOT)); 
                }
            }
            return videoStatus;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Both sections are optional, so a body with neither yields an empty VideoInfo. Any exception
     * discards the fields filled so far and returns null.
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

                }
                if (vinfoext.has("custommetadata")) {
                    // optJSONObject skips a value that is not a JSON object instead of throwing,
                    // unlike the getString calls around it.
                    JSONObject metadata = vinfoext.optJSONObject("custommetadata");
                    if (null != metadata) {
                        videoInfo.setCustomMetadata(metadata);
                    }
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
                    JSONObject streamInfo = vinfoext.optJSONObject("customstreaminfo");
                    if (null != streamInfo) {
                        videoInfo.setCustomStreamInfo(streamInfo);
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
            return null;
        }

        // Logged only for a successful parse.
        Logger.d(LOG_TAG, videoInfo.toString());

        return videoInfo;
    }

    /**
     * Returns null when "einfo" is missing or not an object, or when fromJSON throws; in those
     * cases no partial CustomEvent is returned.
     */
    public static CustomEvent getCustomEvent(JSONObject body) {
        try {
            JSONObject einfo = body.optJSONObject("einfo");
            if (null == einfo) {
                return null;
            }

            CustomEvent customEvent = new CustomEvent();
            customEvent.fromJSON(einfo);

            return customEvent;
        } catch (Exception e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
            return null;
        }
    }
}
