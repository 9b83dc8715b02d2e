/*
 * Describes a video to be played: identity, URL, title, description, image, live flag, cuepoints
 * and free-form JSON metadata. It also covers stream details such as protocol, DRM settings and
 * caption source. VideoInfoMessage implements it with fields that start empty rather than null.
 */
package tv.belsario.sync.message;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ISyncVideoInfo {

	// ------------------------------------------------------------------------
	// Standard Video Info methods
	// ------------------------------------------------------------------------

	String getGUID();
	void setGUID(String guid);

	String getVideoURL();
	void setVideoURL(String url);

	String getTitle();
	void setTitle(String title);

 String getVideoDescription();
 void setVideoDescription(String description);

	String getImageURL();
	void setImageURL(String url);

	/**
	 * ISyncVideoStatus declares the same isLive and setIsLive, so a class implementing both
	 * interfaces has one pair serving both; VideoStatusMessage backs that pair with its own field.
	 */
	boolean isLive();
  void setIsLive(boolean isLive);

	ArrayList<Long> getCuepoints();
  void setCuepoints(ArrayList<Long> cuepoints);

  /**
   * In VideoInfoMessage these getters return the held list and object themselves, so changes made
   * through them alter the message.
   */
  JSONObject getCustomMetadata();
  void setCustomMetadata(JSONObject customMetadata);

    // ------------------------------------------------------------------------
	// Advanced Info methods
	// ------------------------------------------------------------------------
	String getProtocolType();
	void setProtocolType(String protocolType);

	String getDrmType();
	void setDrmType(String drmType);

	String getDrmLicenseURL();
	void setDrmLicenseURL(String drmLicenseURL);

	String getDrmCustomData();
	void setDrmCustomData(String drmCustomData);

	JSONObject getCustomStreamInfo();
	void setCustomStreamInfo(JSONObject customStreamInfo);

	String getClosedCaptionType();
	void setClosedCaptionType(String closedCaptionType);

	String getClosedCaptionURL();
	void setClosedCaptionURL(String closedCaptionURL);

}
