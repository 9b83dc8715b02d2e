/*
 * Describes one video for the player: its GUID and LUID, display text, live flag, artwork,
 * playback URL and protocol, DRM settings, free-form JSON for metadata and stream info, and a list
 * of tracks. Instances are built by a chain of constructors, each building on a shorter one, then
 * changed through setters, duplicated with copy, and passed between components as a Parcelable.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order;
 * the JSON fields travel as strings and are parsed again on the way in. Equality and hashing
 * depend on the GUID alone.
 */
package tv.belsario.screen.api.messages;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides information about a Video
 */
public class VideoInfo implements Parcelable {
    /** Globally unique ID of the video */
    private String guid = "";

    /** Locally unique ID of the video */
    private String luid = "";

    /** Title of the video */
    private String title = "";

    /** Subtitle of the video */
    private String subtitle = "";

    /** Description of the video */
    private String description = "";

    /** Flag indicating if the video is live */
    private boolean isLive = false;

    /** Image URL representing the video */
    private String imageURL = "";

    /** JSON Object containing any custom metadata  */
    private JSONObject customMetadata = new JSONObject();


    // ----------------------------------------------
    // Video playback information
    // ----------------------------------------------

    /** URL of the video */
    private String videoURL = "";

    /** JSON Object containing any custom stream info  */
    private JSONObject customStreamInfo = new JSONObject();

    /** Protocol type of the video - hls, dash etc */
    private String protocolType = "";

    private String drmType = "";

    private String drmLicenseURL = "";

    private String drmCustomData = "";

    /**
     * Replaced by reference in setTracks and in the seven-argument constructor, so the list can be
     * shared with, and changed by, the caller.
     */
    private List<VideoTrackInfo> tracks = new ArrayList<>();

    public VideoInfo() {}

    /**
     * Every other field keeps its empty default; the longer constructors all reach here through
     * this(guid, isLive).
     */
    public VideoInfo(String guid) {
        this();
        this.guid = guid;
    }

    public VideoInfo(String guid, boolean isLive) {
        this(guid);
        this.isLive = isLive;
    }

    public VideoInfo(String guid, String videoURL, boolean isLive) {
        this(guid, isLive);
        this.videoURL = videoURL;
    }


    public VideoInfo(String guid, String title, String videoURL, boolean isLive) {
        this(guid, isLive);
        this.title = title;
        this.videoURL = videoURL;
    }

    public VideoInfo(String guid, String title, String subtitle, String imageURL, String videoURL, boolean isLive) {
        this(guid, isLive);
        this.title = title;
        this.subtitle = subtitle;
        this.imageURL = imageURL;
        this.videoURL = videoURL;
    }

    public VideoInfo(String guid, String title, String subtitle, String imageURL, String videoURL, boolean isLive, List<VideoTrackInfo> tracks) {
        this(guid, isLive);
        this.title = title;
        this.subtitle = subtitle;
        this.imageURL = imageURL;
        this.videoURL = videoURL;
        this.tracks = tracks;
    }

    /**
     * A shallow copy. The strings and the live flag are independent afterwards, but
     * customMetadata, customStreamInfo and tracks are the same objects in both instances, so
     * putting a key into one copy's metadata or adding a track shows up in the other.
     */
    public VideoInfo copy()
    {
        VideoInfo copy = new VideoInfo();
        copy.setGUID(this.guid);
        copy.setLUID(this.luid);
        copy.setTitle(this.title);
        copy.setSubtitle(this.subtitle);
        copy.setDescription(this.description);
        copy.setLive(this.isLive);
        copy.setImageURL(this.imageURL);
        copy.setCustomMetadata(this.customMetadata);
        copy.setVideoURL(this.videoURL);
        copy.setCustomStreamInfo(this.customStreamInfo);
        copy.setProtocolType(this.protocolType);
        copy.setDrmType(this.drmType);
        copy.setDrmLicenseURL(this.drmLicenseURL);
        copy.setDrmCustomData(this.drmCustomData);
        copy.setTracks(this.tracks);
        return copy;
    }

    // ---------------------------------------------------
    // Getters and Setters
    // ---------------------------------------------------

    public String getGUID() {
        return guid;
    }

    public void setGUID(String guid) {
        this.guid = guid;
    }

    public void setLUID(String luid) {
        this.luid = luid;
    }

    public String getLUID() {
        return luid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean live) {
        isLive = live;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public JSONObject getCustomMetadata() { return  customMetadata; }

    public void setCustomMetadata(JSONObject customMetadata) { this.customMetadata = customMetadata; }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public JSONObject getCustomStreamInfo() { return  customStreamInfo; }

    public void setCustomStreamInfo(JSONObject customStreamInfo) { this.customStreamInfo = customStreamInfo; }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public String getDrmType() { return drmType; }

    public void setDrmType(String drmType) { this.drmType = drmType; }

    public String getDrmLicenseURL() { return drmLicenseURL; }

    public void setDrmLicenseURL(String drmLicenseURL) { this.drmLicenseURL = drmLicenseURL; }

    public String getDrmCustomData() { return drmCustomData; }

    public void setDrmCustomData(String drmCustomData) { this.drmCustomData = drmCustomData; }

    public void setTracks(List<VideoTrackInfo> tracks) {
        this.tracks = tracks;
    }

    public List<VideoTrackInfo> getTracks() {
        return tracks;
    }

    // ---------------------------------------------------
    // Custom equals
    // ---------------------------------------------------

    @Override
    public boolean equals(Object obj) {
        // Only the GUID is compared, so two instances with the same GUID but different titles or
        // URLs are equal. Any non-VideoInfo argument, including null, gives false.
        if (obj instanceof VideoInfo) {
            return this.guid.equals(((VideoInfo)obj).getGUID());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the GUID alone, which keeps equal objects in the same hash
        // bucket; a null GUID hashes to 0.
        return guid == null ? 0 : guid.hashCode();
    }

    /**
     * String representation of this object primarily for logging purposes
     */
    @NonNull
    @Override
    public String toString() {
        // The description is cut to its first 20 characters. A 50-character text shows characters
        // 0 to 19, while a 5-character text is printed whole because Math.min picks the shorter
        // length.
        return "\n\n" +
                "\tGUID             = " + guid + "\n" +
                "\tLUID            = " + luid + "\n" +
                "\tTitle            = " + title + "\n" +
                "\tSubtitle         = " + subtitle + "\n" +
                "\tDescription      = " + description.substring(0, Math.min( 20,description.length())) + "\n" +
                "\tLive             = " + isLive + "\n" +
                "\tImage URL        = " + imageURL + "\n" +
                "\tCustomMetadata   = " + customMetadata.toString() + "\n" +
                "\tVideo URL        = " + videoURL + "\n" +
                "\tCustomStreamInfo = " + customStreamInfo.toString() + "\n" +
                "\tProtocol type    = " + protocolType + "\n" +
                "\tDRM type         = " + drmType + "\n" +
                "\tDRM License URL  = " + drmLicenseURL + "\n" +
                "\tDRM custom data  = " + drmCustomData +"\n" +
                "\tTracks           = " + tracks;
    }

    public String toShortInlineString() {
        // %-12s pads each URL on the right with spaces to at least 12 characters and does not cut
        // longer ones, e.g. "a.png" becomes "a.png" plus 7 spaces. The result ends with a newline.
        String output = String.format("guid=%s title=%s imageUrl=%-12s videoUrl=%-12s \n", this.guid, this.title, this.imageURL, this.videoURL);
        return output;
    }

    // Parcelable related methods

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so no content flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format. The private Parcel constructor reads the same
        // sequence, so adding, removing or reordering a write without the matching read shifts
        // every later field.
        dest.writeString(guid);
        dest.writeString(luid);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(description);
        // The flag goes out as one byte, 1 for live and 0 otherwise; the reader treats any nonzero
        // byte as true.
        dest.writeByte((byte) (isLive ? 1:0));
        dest.writeString(imageURL);
        // The JSON objects are sent as their text form and parsed again on read, so the receiver
        // gets new objects with equal content, not the same instances.
        dest.writeString(customMetadata.toString());
        dest.writeString(videoURL);
        dest.writeString(customStreamInfo.toString());
        dest.writeString(protocolType);
        dest.writeString(drmType);
        dest.writeString(drmLicenseURL);
        dest.writeString(drmCustomData);
        // Each track is written as a Parcelable VideoTrackInfo.
        dest.writeList(tracks);
    }

    /**
     * Android looks up this static field named CREATOR to rebuild VideoInfo objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    /**
     * Reachable only through CREATOR, and it must read the fields in exactly the order
     * writeToParcel wrote them.
     */
    private VideoInfo(Parcel parcel) {
        guid = parcel.readString();
        luid = parcel.readString();
        title = parcel.readString();
        subtitle = parcel.readString();
        description = parcel.readString();
        isLive = parcel.readByte() != 0;
        imageURL = parcel.readString();
        // If the text cannot be parsed, JSONException is caught and an empty object is used
        // instead. A damaged metadata string still yields a usable VideoInfo, and later reads stay
        // aligned because the string was already consumed.
        try {
            customMetadata = new JSONObject(parcel.readString());
        } catch (JSONException e) {
            customMetadata = new JSONObject();
        }
        videoURL = parcel.readString();
        try {
            // Same fallback as customMetadata: stream info that cannot be parsed becomes an empty
            // JSONObject.
            customStreamInfo = new JSONObject(parcel.readString());
        } catch (JSONException e) {
            customStreamInfo = new JSONObject();
        }
        protocolType = parcel.readString();
        drmType = parcel.readString();
        drmLicenseURL = parcel.readString();
        drmCustomData = parcel.readString();
        // readList appends to tracks, which the field initializer has already set to an empty
        // ArrayList before this body runs. The tracks are rebuilt with VideoTrackInfo's loader.
        parcel.readList(this.tracks, VideoTrackInfo.class.getClassLoader());
    }
}
