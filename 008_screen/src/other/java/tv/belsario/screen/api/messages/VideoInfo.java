/*
 * Mutable description of one video to play: id, stream URL, live flag, display text and DRM
 * settings. It can cross Android component boundaries as a Parcelable. The no-arg constructor sets
 * every string to "", so new objects hold no nulls, and the other constructors chain onto it.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order.
 */
package tv.belsario.screen.api.messages;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoInfo implements Parcelable
{

	private String guid;
	private String videoURL;
	private boolean live;
	private String title;
	private String description;
	private String imageURL;
	private String protocolType;
	private String drmType;
	private String drmLicenseURL;
	private String drmCustomData;

	/**
	 * Android finds this static field named CREATOR to rebuild instances from a Parcel, so it must
	 * stay public, static and named exactly this.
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

	public VideoInfo()
	{
		guid = "";
		videoURL = "";
		live = false;
		title = "";
		description = "";
		imageURL = "";
		protocolType = "";
		drmType = "";
		drmLicenseURL = "";
		drmCustomData = "";
	}

	/**
	 * Chains through this(), so every field not given here keeps its "" or false default.
	 */
	public VideoInfo(String guid)
	{
		this();
		this.guid = guid;
	}

	public VideoInfo(String guid, boolean live)
	{
		this(guid);
		this.live = live;
	}

	/**
	 * Builds through the chain (guid, live) → (guid) → (), each step setting one more field.
	 */
	public VideoInfo(String guid, String videoURL, boolean live)
	{
		this(guid, live);
		this.videoURL = videoURL;
	}

	/**
	 * Copies id, URL, live flag, title, description and image URL only. For example, a source with
	 * drmType set yields a copy whose drmType is "". Protocol and DRM fields keep their defaults.
	 */
	public VideoInfo copy()
	{
		VideoInfo newVinfo = new VideoInfo();

		newVinfo.setGUID(guid);
		newVinfo.setVideoURL(videoURL);
		newVinfo.setLive(live);
		newVinfo.setTitle(title);
		newVinfo.setDescription(description);
		newVinfo.setImageURL(imageURL);

		return newVinfo;
	}

	public String getGUID()
	{
		return guid;
	}

	public void setGUID(String guid)
	{
		this.guid = guid;
	}

	public String getVideoURL()
	{
		return videoURL;
	}

	public void setVideoURL(String videoURL)
	{
		this.videoURL = videoURL;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getImageURL()
	{
		return imageURL;
	}

	public void setImageURL(String imageURL)
	{
		this.imageURL = imageURL;
	}

	public String getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

	public String getDrmType() {
		return drmType;
	}

	public void setDrmType(String drmType) {
		this.drmType = drmType;
	}

	public String getDrmLicenseURL() {
		return drmLicenseURL;
	}

	public void setDrmLicenseURL(String drmLicenseURL) {
		this.drmLicenseURL = drmLicenseURL;
	}

	public String getDrmCustomData()
	{
		return drmCustomData;
	}

	public void setDrmCustomData(String drmCustomData)
	{
		this.drmCustomData = drmCustomData;
	}

	@Override
	public String toString()
	{
		// Multi-line dump for debug logs, as used by MessageJson.parseVideoInfo. The description
		// field is not printed.
		return "\n\tTitle              = " + title +
				"\n\tGUID            = " + guid +
				"\n\tURL             = " + videoURL +
				"\n\tLive            = " + live +
				"\n\tImage URL       = " + imageURL +
				"\n\tProtocol type   = " + protocolType +
                "\n\tDRM type        = " + drmType +
				"\n\tDRM License URL = " + drmLicenseURL +
				"\n\tDRM custom data = " + drmCustomData;
	}

	/***************************************************
	 * PARCELABLE
	 **************************************************/

	@Override
	public int describeContents()
	{
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.guid);
		dest.writeString(this.videoURL);
		// Stores the flag as one byte, 1 or 0, which the Parcel constructor reads back as nonzero
		// meaning true.
		dest.writeByte((byte)(this.live?1:0));
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.imageURL);
		dest.writeString(this.protocolType);
		dest.writeString(this.drmType);
		dest.writeString(this.drmLicenseURL);
		dest.writeString(this.drmCustomData);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A field added to one side but
	 * not the other shifts every later value.
	 */
	private VideoInfo(Parcel in)
	{
		this.guid = in.readString();
		this.videoURL = in.readString();
		this.live = in.readByte()!=0;
		this.title = in.readString();
		this.description = in.readString();
		this.imageURL = in.readString();
		this.protocolType = in.readString();
		this.drmType = in.readString();
		this.drmLicenseURL = in.readString();
		this.drmCustomData = in.readString();
	}

}
