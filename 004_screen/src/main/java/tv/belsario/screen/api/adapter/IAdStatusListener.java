package tv.belsario.screen.api.adapter;

/**
 * Receives the advertisement events that a player adapter emits. A pod holds one or more ads;
 * each ad runs from onAdStart to onAdCompleted.
 */
public interface IAdStatusListener {

    void onAdPodStart();

    void onAdPodEnd();

    /**
     * @param adId ID of the ad that starts
     */
    void onAdStart(String adId);

    void onAdFirstQuartile();

    void onAdMidPoint();

    void onAdThirdQuartile();

    void onAdCompleted();
}
