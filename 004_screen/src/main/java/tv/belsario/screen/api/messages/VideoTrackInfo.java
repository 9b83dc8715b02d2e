/*
 * Describes one media track with an id, a type from the TYPE_ constants, a subtype, identifying
 * strings and a custom JSON object, and lets it cross process boundaries as a Parcelable. The
 * fields have no public setters; the private ones are reached by the nested Builder when creating
 * a track and by CREATOR when rebuilding one from a Parcel. A track written by writeToParcel and
 * read back by createFromParcel gets the same field values, with customData rebuilt from its JSON
 * text.
 */
package tv.belsario.screen.api.messages;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes an available video track.
 * A track can be audio, text or video; text tracks may carry a subtype.
 */

public class VideoTrackInfo implements Parcelable {

    public static final int TYPE_UNKNOWN = 0;

    public static final int TYPE_TEXT = 1;

    public static final int TYPE_AUDIO = 2;

    public static final int TYPE_VIDEO = 3;

    public static final int SUBTYPE_UNKNOWN = -1;

    public static final int SUBTYPE_NONE = 0;

    public static final int SUBTYPE_SUBTITLES = 1;

    public static final int SUBTYPE_CAPTIONS = 2;

    public static final int SUBTYPE_DESCRIPTIONS = 3;

    public static final int SUBTYPE_CHAPTERS = 4;

    public static final int SUBTYPE_METADATA = 5;

    private long id;
    private String contentId;
    private String contentType;
    private String language;
    private String name;
    private int type;
    /**
     * SUBTYPE_UNKNOWN is -1, whereas a track whose subtype is never set keeps the int default 0,
     * which equals SUBTYPE_NONE.
     */
    private int subtype;
    /**
     * Starts as an empty object, but Builder.setCustomData may replace it with null, which
     * writeToParcel and createFromParcel carry through as null.
     */
    private JSONObject customData = new JSONObject();

    private void setId(long id) {
        this.id = id;
    }
    private void setContentId(String contentId) {
        this.contentId = contentId;
    }
    private void setContentType(String contentType) {  this.contentType = contentType; }
    private void setLanguage(String language) {
        this.language = language;
    }
    private void setName(String name) {
        this.name = name;
    }
    private void setType(int type) {  this.type = type; }
    private void setSubtype(int subtype) {  this.subtype = subtype; }
    private void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    public long getId() { return id;}
    public String getContentId() { return contentId;}
    public String getContentType() { return contentType;}
    public String getLanguage() { return language;}
    public String getName() { return name;}
    public int getType() { return type;}
    public int getSubtype() { return subtype;}
    public JSONObject getCustomData() { return customData;}

    // Parcelable related methods, so that a VideoInfo carrying tracks can be parcelled

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcelled data holds no file descriptors.
        return 0;
    }

    /**
     * The write order must match createFromParcel. customData travels as JSON text, or null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(contentId);
        dest.writeString(contentType);
        dest.writeString(language);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(subtype);
        dest.writeString(customData != null ? customData.toString() : null);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild tracks; newArray supplies
     * typed arrays for parcelled lists.
     */
    public static final Parcelable.Creator<VideoTrackInfo> CREATOR = new Parcelable.Creator<VideoTrackInfo>() {
        @Override
        public VideoTrackInfo createFromParcel(Parcel in) {
            VideoTrackInfo track = new VideoTrackInfo();
            track.setId(in.readLong());
            track.setContentId(in.readString());
            track.setContentType(in.readString());
            track.setLanguage(in.readString());
            track.setName(in.readString());
            track.setType(in.readInt());
            track.setSubtype(in.readInt());
            String customData = in.readString();
            try {
                track.setCustomData(customData != null ? new JSONObject(customData) : null);
            } catch (JSONException e) {
                track.setCustomData(new JSONObject());
            }
            return track;
        }

        @Override
        public VideoTrackInfo[] newArray(int size) {
            return new VideoTrackInfo[size];
        }
    };

    public static class Builder {
        private final VideoTrackInfo track;

        /**
         * id and type are required up front; every other field keeps its default (null strings,
         * subtype 0, empty customData) unless a setter is called.
         */
        public Builder(long id, int type) {
            VideoTrackInfo track = new VideoTrackInfo();
            this.track = track;
            this.track.setId(id);
            this.track.setType(type);
        }

        public Builder setContentId(String contentId) {
            track.setContentId(contentId);
            return this;
        }

        public Builder setContentType(String contentType) {
            track.setContentType(contentType);
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            track.setCustomData(customData);
            return this;
        }

        public Builder setLanguage(String language) {
            track.setLanguage(language);
            return this;
        }

        public Builder setLanguage(Locale locale) {
            // Only the language code is kept, so Locale.CANADA_FRENCH and Locale.FRANCE both store
            // "fr"; a null locale throws NullPointerException.
            track.setLanguage(locale.getLanguage());
            return this;
        }

        public Builder setName(String name) {
            track.setName(name);
            return this;
        }

        public Builder setSubtype(int subtype) {
            track.setSubtype(subtype);
            return this;
        }

        /**
         * Returns the builder's single instance rather than a copy, so setter calls made after
         * build still change the track already returned.
         */
        public VideoTrackInfo build() {
            return track;
        }
    }
}
