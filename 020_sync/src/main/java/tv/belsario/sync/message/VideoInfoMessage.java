/*
 * Holds the description of a video that a request message carries and serves it through the
 * ISyncVideoInfo accessors. It also offers LUID, subtitle and track-list accessors that are
 * outside that interface, reachable only through this type. The constructor puts each message into
 * the video namespace as a request and fills every field with an empty value, a fresh list or a
 * fresh JSON object. StartMessage and ClosedCaptionedMessage add only a name and parameter on top.
 * VideoStatusMessage overrides the GUID and live accessors with fields of its own. Setters store
 * what they are given as is.
 */
package tv.belsario.sync.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base for video requests; every field but the track list starts non-null, so getters return null
 * only after a setter is passed null. The track list stays null until tracks are set.
 */
public class VideoInfoMessage extends SyncMessage implements ISyncVideoInfo {

	
    /**
     * For a VideoStatusMessage this field stays "?", because getGUID and setGUID there read and
     * write that class's own field instead.
     */
    protected String mVideoGUID;
    protected String mVideoLUID;
    protected String mVideoSubTitle;
    protected String mVideoTitle;
    protected String mVideoImageURL;
    protected String mVideoDescription;
    protected String mVideoURL;
    /**
     * Likewise unreachable through isLive and setIsLive on a VideoStatusMessage, which overrides
     * both, so there it stays false.
     */
    protected boolean mIsLive;
    protected ArrayList<Long> mCuepoints;
    protected JSONObject mCustomMetadata;
    protected String mProtocolType;
    protected String mDRMType;
    protected String mDRMLicenseURL;
    protected String mDRMCustomData;
    protected JSONObject mCustomStreamInfo;
	protected String mClosedCaptionType;
	protected String mClosedCaptionURL;
    protected List<VideoTrackInfo> mTracks;

    public VideoInfoMessage() {
        super();

        // Every subclass inherits these, so a subclass need set only its name, and its parameter
        // where it has one.
        mNamespace = "video";
        mType = "req";

        // The GUID alone starts as "?" rather than empty, so an unset GUID is visible in
        // StartMessage's toString as guid=?.
        mVideoGUID = "?";
        mVideoLUID = "";
        mVideoTitle = "";
        mVideoSubTitle = "";
        mVideoImageURL = "";
        mVideoDescription = "";
        mVideoURL = "";
        mIsLive = false;
        // Each message gets its own list and JSON objects, so adding cuepoints or metadata to one
        // never touches another.
        mCuepoints = new ArrayList<>();
        mCustomMetadata = new JSONObject();
        mProtocolType = "";
        mDRMType = "";
        mDRMLicenseURL = "";
        mDRMCustomData = "";
        mCustomStreamInfo = new JSONObject();
		mClosedCaptionType = "";
		mClosedCaptionURL = "";
    }



    // ------------------------------------------------------------------------
    // Standard Video Info methods
    // ------------------------------------------------------------------------
    @Override
    public String getGUID(){
        return mVideoGUID;
    }
    @Override
    public void setGUID(String guid){
        this.mVideoGUID = guid;
    }

    /**
     * LUID and subtitle start as empty strings, like the interface fields.
     */
    public String getLUID(){
        return mVideoLUID;
    }
    public void setLUID(String luid){
        this.mVideoLUID = luid;
    }

    @Override
    public String getVideoURL(){
        return mVideoURL;
    }
    @Override
    public void setVideoURL(String url){
        this.mVideoURL = url;
    }

    @Override
    public String getTitle(){
        return mVideoTitle;
    }
    @Override
    public void setTitle(String title){
        this.mVideoTitle = title;
    }

    public String getSubTitle(){
        return mVideoSubTitle;
    }
    public void setSubTitle(String subTitle){
        this.mVideoSubTitle = subTitle;
    }

    @Override
    public String getVideoDescription(){
        return mVideoDescription;
    }
    @Override
    public void setVideoDescription(String description){
        this.mVideoDescription = description;
    }

    @Override
    public String getImageURL(){
        return mVideoImageURL;
    }
    @Override
    public void setImageURL(String url){
        this.mVideoImageURL = url;
    }

    @Override
    public boolean isLive() {
        return this.mIsLive;
    }
    @Override
    public void setIsLive(boolean live) {
        this.mIsLive = live;
    }

    /**
     * Returns the held list itself, and setCuepoints keeps the caller's list reference, so later
     * changes by either side show up in the message.
     */
    @Override
    public ArrayList<Long> getCuepoints() {
        return mCuepoints;
    }
    @Override
    public void setCuepoints(ArrayList<Long> cuepoints) {
        this.mCuepoints = cuepoints;
    }

    /**
     * Same sharing as the cuepoints: the stored JSONObject is returned and replaced by reference,
     * and a null passed to the setter is kept.
     */
    @Override
    public JSONObject getCustomMetadata() {
        return mCustomMetadata;
    }
    @Override
    public void setCustomMetadata(JSONObject customMetadata) {
        this.mCustomMetadata = customMetadata;
    }

    // ------------------------------------------------------------------------
    // Advanced Info methods
    // ------------------------------------------------------------------------
    @Override
    public String getProtocolType(){
        return mProtocolType;
    }
    @Override
    public void setProtocolType(String protocolType){
        this.mProtocolType = protocolType;
    }

    @Override
    public String getDrmType(){
        return mDRMType;
    }
    @Override
    public void setDrmType(String drmType){
        this.mDRMType = drmType;
    }

    @Override
    public String getDrmLicenseURL(){
        return mDRMLicenseURL;
    }
    @Override
    public void setDrmLicenseURL(String drmLicenseURL){
        this.mDRMLicenseURL = drmLicenseURL;
    }

    @Override
    public String getDrmCustomData(){
        return mDRMCustomData;
    }
    @Override
    public void setDrmCustomData(String drmCustomData){
        this.mDRMCustomData = drmCustomData;
    }

    /**
     * Starts as an empty JSONObject and is shared by reference like the custom metadata.
     */
    @Override
    public JSONObject getCustomStreamInfo() {
        return mCustomStreamInfo;
    }
    @Override
    public void setCustomStreamInfo(JSONObject customStreamInfo) {
        this.mCustomStreamInfo = customStreamInfo;
    }

    @Override
    public String getClosedCaptionType(){
        return mClosedCaptionType;
    }
    @Override
    public void setClosedCaptionType(String closedcaptionsType){
        this.mClosedCaptionType = closedcaptionsType;
    }

    @Override
    public String getClosedCaptionURL(){
        return mClosedCaptionURL;
    }
    @Override
    public void setClosedCaptionURL(String closedCaptionURL){
        this.mClosedCaptionURL = closedCaptionURL;
    }

    public List<VideoTrackInfo> getTracks() {
        return mTracks;
    }
    /**
     * Keeps the caller's list reference; passing null returns the list to its initial unset state.
     */
    public void setTracks(List<VideoTrackInfo> tracks) {
        this.mTracks = tracks;
    }

}
