/*
 * Extends the video description with the playback state a receiver reports: status, position and
 * duration, volume, caption flags, live flag, capability bits and the current ad. The GUID and
 * live flag live in private fields here that override the inherited accessors, so these status
 * values are kept apart from the description's fields of the same meaning. Caption tracks are held
 * as a separate SyncTextTrackStatus object. toString adds the GUID, status, play time and ad time
 * to the base debug line when their values are set.
 */
package tv.belsario.sync.message;

import tv.belsario.utils.StringUtils;

public class VideoStatusMessage extends VideoInfoMessage implements ISyncVideoStatus, ISyncAdStatus {

	/**
	 * Read and written by the getGUID and setGUID overrides, so it is empty until set, unlike the
	 * inherited "?".
	 */
	private String mGUID = "";
	private String mVideoStatus = "";
	private long mVideoDuration = 0;
	private long mVideoPosition = 0;
	/**
	 * Volume starts at 100 while every other number starts at 0, apart from the ad quartile.
	 */
	private int mVolumeLevel = 100;
	private boolean mClosedCaptionsAvailable = false;
	private boolean mClosedCaptionsEnabled = false;
	/**
	 * Backs the isLive overrides, so the inherited live field stays untouched.
	 */
	private boolean mIsLive = false;
	/**
	 * Defaults to 0, so every may* check returns false until setCapabilities is called.
	 */
	private int mCapabilities;

	private boolean mHasAd = false;
	private String mAdID = "";
	private String mAdStatus = "";
	private long mAdPosition = 0;
	private long mAdDuration = 0;
	/**
	 * A quartile of -1 means none has been reported.
	 */
	private int mAdQuartile = -1;

	/**
	 * Null until text track status is set.
	 */
	private SyncTextTrackStatus mClosedCaptions;

	public VideoStatusMessage(){
		super();
	}


    // ------------------------------------------------------------------------
    // Standard Video Status methods
    // ------------------------------------------------------------------------

	@Override
	public String getGUID(){
		return mGUID;
	}
	@Override
	public void setGUID(String guid){
		this.mGUID = guid;
	}

	@Override
	public String getVideoStatus(){
		return mVideoStatus;
	}
	@Override
	public void setVideoStatus(String status){
		this.mVideoStatus = status;
	}

	@Override
	public long getVideoDuration(){
		return mVideoDuration;
	}
	@Override
	public void setVideoDuration(long duration){
		this.mVideoDuration = duration;
	}

	@Override
	public long getVideoPosition(){
		return mVideoPosition;
	}
	@Override
	public void setVideoPosition(long position){
		this.mVideoPosition = position;
	}

	@Override
	public int getVolumeLevel() {
		return mVolumeLevel;
	}
	@Override
	public void setVolumeLevel(int level) {
		this.mVolumeLevel = level;
	}

	@Override
	public boolean isClosedCaptionsAvailable() {
		return mClosedCaptionsAvailable;
	}
	@Override
	public void setClosedAvailable(boolean isAvailable) {
		this.mClosedCaptionsAvailable = isAvailable;
	}

	@Override
	public boolean isClosedCaptionsEnabled() {
		return mClosedCaptionsEnabled;
	}
	@Override
	public void setClosedCaptionsEnabled(boolean isEnabled) {
		this.mClosedCaptionsEnabled = isEnabled;
	}

	@Override
	public boolean isLive() {
		return mIsLive;
	}
	@Override
	public void setIsLive(boolean isLive) {
		this.mIsLive = isLive;
	}

	// ------------------------------------------------------------------------
    // Advanced Capability methods
    // ------------------------------------------------------------------------
	
	@Override
	public int getCapabilities(){
		return mCapabilities;
	}
	@Override
	public void setCapabilities(int capabilities){
		this.mCapabilities = capabilities;
	}

	@Override
	public boolean mayPlayPause() {
		// Each may* method tests one bit, e.g. capabilities 25 (16+8+1) allow play/pause, captions
		// and volume but neither seek.
		return (mCapabilities & 1) == 1;
	}
	@Override
	public boolean maySeekForward() {
		return (mCapabilities & 2) == 2;
	}
	@Override
	public boolean maySeekBackward() {
		return (mCapabilities & 4) == 4;
	}
	@Override
	public boolean mayShowCaptions() {
		return (mCapabilities & 8) == 8;
	}
	@Override
	public boolean mayAdjustVolume() {
		return (mCapabilities & 0x10) == 0x10;
	}


	// ------------------------------------------------------------------------
	// Ads methods
	// ------------------------------------------------------------------------

    @Override
    public boolean hasAd() {
        return mHasAd;
    }

    @Override
    public void setHasAd(boolean hasAd) {
        this.mHasAd = hasAd;
    }

    @Override
	public String getAdID() {
		return mAdID;
	}

	@Override
	public void setAdID(String adID) {
		this.mAdID = adID;
	}

	@Override
	public String getAdStatus(){
		return mAdStatus;
	}
	@Override
	public void setAdStatus(String adStatus){
		this.mAdStatus = adStatus;
	}

	@Override
	public long getAdDuration(){
		return mAdDuration;
	}
	@Override
	public void setAdDuration(long duration){
		this.mAdDuration = duration;
	}

	@Override
	public long getAdPosition(){
		return mAdPosition;
	}
	@Override
	public void setAdPosition(long position){
		this.mAdPosition = position;
	}

	@Override
	public int getAdQuartile() {
		return mAdQuartile;
	}
	@Override
	public void setAdQuartile(int quartile) {
		this.mAdQuartile = quartile;
	}

	public SyncTextTrackStatus getClosedCaptions() {
		return mClosedCaptions;
	}
	public void setClosedCaptions(SyncTextTrackStatus closedCaptions) {
		this.mClosedCaptions = closedCaptions;
	}

	// ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------
	@Override
	public String toString(){

		String sDebug = super.toString();
		// The GUID printed is this class's field, not the inherited one, followed by the status
		// text.
		sDebug = String.format("%s %s %s", sDebug, mGUID, mVideoStatus);
		
		// The time appears only when both values are positive, so a status at position 0 prints no
		// time.
		if (mVideoPosition > 0 && mVideoDuration > 0){
			sDebug = String.format("%s %s/%s", sDebug, 
					StringUtils.getDisplayTimeText((int)mVideoPosition),
					StringUtils.getDisplayTimeText((int)mVideoDuration));
		}

		// The ad part needs hasAd plus a positive ad position and duration; an ad at position 0
		// still prints nothing.
		if (mHasAd && mAdPosition > 0  && mAdDuration > 0 ){
			sDebug = String.format("%s ad(%s %s/%s)", sDebug,
					mAdStatus,
					StringUtils.getDisplayTimeText((int)mAdPosition),
					StringUtils.getDisplayTimeText((int)mAdDuration));
		}

		return sDebug;
	}
}
