/*
 * Converts between the screen's message objects and the JSON bodies exchanged over sync. Each put
 * method builds a nested object under a fixed key ("vinfo", "vstatus" or "adstatus"), adds it to
 * the caller's body and returns that same body, or returns null if any put throws. The parse
 * methods read those keys back. Missing fields keep the object's defaults, and any type or enum
 * error makes the parse return null.
 */
package tv.belsario.screen.sync;

import java.util.Locale;

import org.json.JSONObject;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class MessageJson {

    public static final String TAG = MessageJson.class.getSimpleName();

    /**
     * Mutates and returns the passed body. Because body.put runs last, a failure while filling
     * vinfoJSON, such as a null vinfo, leaves body unchanged and yields null.
     */
    public static JSONObject putVideoInfo(JSONObject body, VideoInfo vinfo)
    {
        JSONObject vinfoJSON;

        vinfoJSON = new JSONObject();
        try
        {
            vinfoJSON.put("id", vinfo.getGUID());
            vinfoJSON.put("url", vinfo.getVideoURL());
            vinfoJSON.put("islive", vinfo.isLive());

            body.put("vinfo", vinfoJSON);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return body;
    }

    public static JSONObject putVideoStatus(JSONObject body, VideoStatus vstatus)
    {
        JSONObject vstatusJSON;

        vstatusJSON = new JSONObject();
        try
        {
            vstatusJSON.put("id", vstatus.mGUID);
            // The playback state travels as a string. parseVideoStatus upper-cases it before
            // valueOf, so the sent text must match a constant name once upper-cased.
            vstatusJSON.put("st", vstatus.mPlaybackStatus.toString());
            vstatusJSON.put("du", vstatus.mDuration);
            vstatusJSON.put("po", vstatus.mPosition);

            body.put("vstatus", vstatusJSON);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return body;
    }

    /**
     * Same pattern as putVideoStatus, plus the quartile under "qu", nested under "adstatus".
     */
    public static JSONObject putAdStatus(JSONObject body, AdStatus adStatus)
    {
        JSONObject adStatusJSON;

        adStatusJSON = new JSONObject();
        try
        {
            adStatusJSON.put("id", adStatus.mGUID);
            adStatusJSON.put("st", adStatus.mPlaybackStatus.toString());
            adStatusJSON.put("du", adStatus.mDuration);
            adStatusJSON.put("po", adStatus.mPosition);
            adStatusJSON.put("qu", adStatus.mQuartile);

            body.put("adstatus", adStatusJSON);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return body;
    }

    /**
     * Returns a default VideoStatus when "vstatus" is absent. It returns null only when a field
     * has the wrong type or "st" names no PlaybackStatus constant, because valueOf throws.
     */
    public static VideoStatus parseVideoStatus(JSONObject body)
    {
        VideoStatus vstatus = new VideoStatus();
        try {
            if (body.has("vstatus")) {
                JSONObject vstatusJSON = body.getJSONObject("vstatus");
                if (vstatusJSON.has("id"))
                    vstatus.mGUID = vstatusJSON.getString("id");

                if (vstatusJSON.has("du"))
                    vstatus.mDuration = vstatusJSON.getInt("du");

                if (vstatusJSON.has("po"))
                    vstatus.mPosition = vstatusJSON.getInt("po");

                if (vstatusJSON.has("st"))
                    vstatus.mPlaybackStatus = PlaybackStatus.valueOf(vstatusJSON.getString("st").toUpperCase(Locale.ROOT));
            }
        } catch (Exception e) {
            return null;
        }

        return vstatus;
    }

    /**
     * Reads two optional sections: core fields from "vinfo" and display and DRM fields from
     * "vinfoext". Either may be absent, and absent fields keep VideoInfo's "" defaults.
     */
    public static VideoInfo parseVideoInfo(JSONObject body)
    {
        VideoInfo vinfo = new VideoInfo();
        try {
            if (body.has("vinfo")) {
                JSONObject vinfoJSON = body.getJSONObject("vinfo");
                if (vinfoJSON.has("id"))
                    vinfo.setGUID(vinfoJSON.getString("id"));

                if (vinfoJSON.has("url"))
                    vinfo.setVideoURL(vinfoJSON.getString("url"));

                if (vinfoJSON.has("islive"))
                    vinfo.setLive(vinfoJSON.getBoolean("islive"));
            }

            // Presence of "vinfoext" is checked on its own, so a body carrying only the extended
            // section still yields a VideoInfo with an empty id.
            if (body.has("vinfoext")) {
                JSONObject vinfoExtJSON = body.getJSONObject("vinfoext");
                if (vinfoExtJSON.has("title"))
                    vinfo.setTitle(vinfoExtJSON.getString("title"));

                if (vinfoExtJSON.has("desc"))
                    vinfo.setDescription(vinfoExtJSON.getString("desc"));

                if (vinfoExtJSON.has("imgurl"))
                    vinfo.setImageURL(vinfoExtJSON.getString("imgurl"));

                if (vinfoExtJSON.has("cuepoints")) {
                }

                if (vinfoExtJSON.has("protocoltype"))
                    vinfo.setProtocolType(vinfoExtJSON.getString("protocoltype"));

                if (vinfoExtJSON.has("drmtype"))
                    vinfo.setDrmType(vinfoExtJSON.getString("drmtype"));

                if (vinfoExtJSON.has("drmlicenseurl"))
                    vinfo.setDrmLicenseURL(vinfoExtJSON.getString("drmlicenseurl"));

                if (vinfoExtJSON.has("drmcustomdata"))
                    vinfo.setDrmCustomData(vinfoExtJSON.getString("drmcustomdata"));
            }
        } catch (Exception e) {
            return null;
        }

        // Logs only on success, since the failure path returns before reaching here.
        Logger.d(TAG, vinfo.toString());
        return vinfo;
    }
}
