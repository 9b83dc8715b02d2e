/*
 * Ad state a status message can carry: whether an ad is present, plus its ID, status, duration,
 * position and quartile. VideoStatusMessage implements it, with the quartile starting at -1 and
 * the other values empty or zero.
 */
package tv.belsario.sync.message;

public interface ISyncAdStatus {

	// ------------------------------------------------------------------------
	// Ads methods
	// ------------------------------------------------------------------------

    boolean hasAd();
    void setHasAd(boolean hasAd);

    String getAdID();
	void setAdID(String adID);

	String getAdStatus();
	void setAdStatus(String adStatus);

	long getAdDuration();
	void setAdDuration(long duration);

	long getAdPosition();
	void setAdPosition(long position);

	int getAdQuartile();
	void setAdQuartile(int quartile);

}
