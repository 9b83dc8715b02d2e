/*
 * Carries a video's identity, display metadata and streaming details (URL, protocol, DRM settings,
 * tracks), and can be passed between Android components as a Parcelable. The public constructors
 * chain down to the no-argument one, so every string starts empty and both JSON objects and the
 * track list start as new empty instances before the richer constructors overwrite selected
 * fields. Equality and hashing depend on the GUID alone, and writeToParcel and the private Parcel
 * constructor must handle the fields in exactly the same order.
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
 * VideoInfo represents important information about video being played.
 */
public class VideoInfo implements Parcelable {
	// ------------------------------------------------------------------------
	// Members
	// ------------------------------------------------------------------------

	// ID to uniquely identify this video
	private String guid;
	private String luid;
	private String title;
	private String subtitle;
	private String description;
	private boolean isLive;
	private String imageURL;
	// Place to put any additional metadata that you'd like to associate
	// with the video.
	private JSONObject customMetadata;

	/*
	 * The following properties are needed for streaming the video
	 */
	private String videoURL;
	private JSONObject customStreamInfo;
	private String protocolType;
	private String drmType;
	private String drmLicenseURL;
	private String drmCustomData;
	private List<VideoTrackInfo> tracks;

	// ------------------------------------------------------------------------
	// Construction
	// ------------------------------------------------------------------------

	public VideoInfo() {
		super();
		guid = "";
		luid = "";
		title = "";
		subtitle = "";
		description = "";
		isLive = false;
		imageURL = "";
		customMetadata  = new JSONObject();
		videoURL = "";
		customStreamInfo  = new JSONObject();
		protocolType = "";
		drmType = "";
		drmLicenseURL = "";
		drmCustomData = "";
		tracks = new ArrayList<VideoTrackInfo>();
	}

	public VideoInfo(String iGUID) {
		this();
		guid = iGUID;
	}

	public VideoInfo(String iGUID, boolean aIsLive) {
		this(iGUID);
		isLive = aIsLive;
	}

	public VideoInfo(String iGUID, String isVideoURL, boolean aIsLive) {
		this(iGUID, aIsLive);
		videoURL = isVideoURL;
	}

	public VideoInfo(String iGUID, String iTitle, String iSubtitle,
			String isImageURL, String iVideoURL, boolean iIsLive) {
		this(iGUID, iIsLive);
		title = iTitle;
		subtitle = iSubtitle;
		imageURL = isImageURL;
		videoURL = iVideoURL;
	}

	/**
	 * Unlike the other constructors, this one stores the caller's list itself, so later changes to
	 * that list show through this object.
	 */
	public VideoInfo(String iGUID, String aTitle, String aSubtitle,
			String isImageURL, String iVideoURL, boolean iIsLive, List<VideoTrackInfo> iTracks) {
		this(iGUID, iIsLive);
		title = aTitle;
		subtitle = aSubtitle;
		imageURL = isImageURL;
		videoURL = iVideoURL;
		tracks = iTracks;
	}

	public VideoInfo copy() {
		// Makes a shallow copy: strings and the live flag are copied, but the new object refers to
		// the same two JSON objects and the same track list, so changing one of those through
		// either object affects both.
		VideoInfo videoInfo = new VideoInfo();
		videoInfo.setGUID(guid);
		videoInfo.setLUID(luid);
		videoInfo.setTitle(title);
		videoInfo.setSubtitle(subtitle);
		videoInfo.setDescription(description);
		videoInfo.setLive(isLive);
		videoInfo.setImageURL(imageURL);
		videoInfo.setCustomMetadata(customMetadata);
		videoInfo.setVideoURL(videoURL);
		videoInfo.setCustomStreamInfo(customStreamInfo);
		videoInfo.setProtocolType(protocolType);
		videoInfo.setDrmType(drmType);
		videoInfo.setDrmLicenseURL(drmLicenseURL);
		videoInfo.setDrmCustomData(drmCustomData);
		videoInfo.setTracks(tracks);
		return videoInfo;
	}

	// ------------------------------------------------------------------------
	// Accessors
	// ------------------------------------------------------------------------

	public String getGUID() {
		return guid;
	}

	public void setGUID(String iGuid) {
		guid = iGuid;
	}

	public void setLUID(String iLuid) { luid = iLuid; }

	public String getLUID() { return luid; }

	public String getTitle() {
		return title;
	}

	public void setTitle(String iTitle) {
		title = iTitle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String iSubtitle) {
		subtitle = iSubtitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String iDescription) {
		description = iDescription;
	}

	public boolean isLive() {
		return isLive;
	}

	public void setLive(boolean iLive) {
		isLive = iLive;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String iImageURL) {
		imageURL = iImageURL;
	}

	public JSONObject getCustomMetadata() {
		return customMetadata;
	}

	public void setCustomMetadata(JSONObject iCustomMetadata) {
		customMetadata = iCustomMetadata;
	}

	public String getVideoURL() {
		return videoURL;
	}

	public void setVideoURL(String iVideoURL) {
		videoURL = iVideoURL;
	}

	public JSONObject getCustomStreamInfo() {
		return customStreamInfo;
	}

	public void setCustomStreamInfo(JSONObject iCustomStreamInfo) {
		customStreamInfo = iCustomStreamInfo;
	}

	public String getProtocolType() { return protocolType; }

	public void setProtocolType(String iProtocolType) { protocolType = iProtocolType; }
	public String getDrmType() { return drmType; }

	public void setDrmType(String iDrmType) { drmType = iDrmType; }

	public String getDrmLicenseURL() { return drmLicenseURL; }
	public void setDrmLicenseURL(String iDrmLicenseURL) {drmLicenseURL = iDrmLicenseURL; }
	public String getDrmCustomData() { return drmCustomData; }
	public void setDrmCustomData(String iDrmCustomData) { drmCustomData = iDrmCustomData; }
	public void setTracks(List<VideoTrackInfo> iTracks) { tracks = iTracks; }
	public List<VideoTrackInfo> getTracks() { return tracks; }


	// ------------------------------------------------------------------------
	// Utilities
	// ------------------------------------------------------------------------

	@Override
	public boolean equals(Object o) {
		// Objects with the same GUID are equal regardless of title, URL or any other field, and a
		// subclass instance can match too since instanceof is used.
		if (o instanceof VideoInfo) {
			return guid.equals(((VideoInfo) o).getGUID());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only the GUID, matching equals, and maps a null GUID to 0.
		return guid != null ? guid.hashCode() : 0;
	}

	@Override
	public @NonNull String toString() {
		// Multi-line dump for logs; the description is cut to its first 20 characters, e.g. a
		// 50-character description shows characters 0 to 19, while a 5-character one shows in
		// full.
		return "\n" +
				"\n\tGUID             = " + guid +
				"\n\tLUID            = " + luid +
				"\n\tTitle            = " + title +
				"\n\tSubtitle         = " + subtitle +
				"\n\tDescription      = " + description.substring(0, Math.min(20, description.length())) +
				"\n\tLive             = " + isLive +
				"\n\tImage URL        = " + imageURL +
				"\n\tCustomMetadata   = " + customMetadata.toString() +
				"\n\tVideo URL        = " + videoURL +
				"\n\tCustomStreamInfo = " + customStreamInfo.toString() +
				"\n\tProtocol type    = " + protocolType +
				"\n\tDRM type         = " + drmType +
				"\n\tDRM License URL  = " + drmLicenseURL +
				"\n\tDRM custom data  = " + drmCustomData +
				"\n\tTracks           = " + tracks;
	}

    public String toShortInlineString() {
		// %-12s left-aligns each URL and pads it with spaces to at least 12 characters; longer
		// URLs are printed whole. The line ends with a newline.
		String output = String.format("guid=%s title=%s imageUrl=%-12s videoUrl=%-12s \n",
				guid, title, imageURL, videoURL);
        return output;
    }

	// ------------------------------------------------------------------------
	// Parceling
	// ------------------------------------------------------------------------

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to report.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeString(guid);
		out.writeString(luid);
		out.writeString(title);
		out.writeString(subtitle);
		out.writeString(description);
		// The flag is stored as byte 1 or 0 and read back with a nonzero test.
		out.writeByte((byte) (isLive ? 1 : 0));
		out.writeString(imageURL);
		// JSON objects travel as their string form and are parsed again in the Parcel constructor.
		out.writeString(customMetadata.toString());
		out.writeString(videoURL);
		out.writeString(customStreamInfo.toString());
		out.writeString(protocolType);
		out.writeString(drmType);
		out.writeString(drmLicenseURL);
		out.writeString(drmCustomData);
		// Each track is written with Parcel's generic value encoding, which requires elements of a
		// supported type such as Parcelable.
		out.writeList(tracks);

	}

	// Used to regenerate the object from a parcel.
	public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
		public VideoInfo createFromParcel(Parcel in) {
			return new VideoInfo(in);
		}

		public VideoInfo[] newArray(int size) {
			return new VideoInfo[size];
		}
	};

	private VideoInfo(Parcel in) {
		// Reads must follow the exact order of writeToParcel: swapping two reads shifts the
		// values, e.g. reading luid before guid would swap the two ids.
		guid = in.readString();
		luid = in.readString();
		title = in.readString();
		subtitle = in.readString();
		description = in.readString();
		isLive = in.readByte() != 0;     // boolean;
		imageURL = in.readString();
		// If the stored JSON text fails to parse, an empty object is used instead of failing the
		// whole read; the same fallback applies to customStreamInfo.
		try {
			customMetadata = new JSONObject(in.readString());
		} catch (JSONException e) {
			customMetadata = new JSONObject();
		}
		videoURL = in.readString();
		try {
			customStreamInfo = new JSONObject(in.readString());
		} catch (JSONException e) {
			customStreamInfo = new JSONObject();
		}
		protocolType = in.readString();
		drmType = in.readString();
		drmLicenseURL = in.readString();
		drmCustomData = in.readString();
		tracks = new ArrayList<VideoTrackInfo>();
		// VideoTrackInfo's class loader lets the parcel resolve the track classes when rebuilding
		// the list.
		in.readList(tracks, VideoTrackInfo.class.getClassLoader());
	}

}
