/*
 * Ends an adapter chain: each method here replaces VZBAdapter's forwarding with an empty body or a
 * fixed result, so nothing is passed to next even if one was set. The status and track getters
 * return null and the volume getter returns -1.0f. The three listener setters store the listener
 * in the inherited field, so the matching getter hands back the same object.
 */
package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;

/**
 * @class NoOpAdapter
 *
 * @brief No operation adapter
 *
 * Player controls do nothing; status listeners are only stored.
 */
public class NoOpAdapter extends VZBAdapter {

    private static final String TAG = "b";

    @Override
    public void stop() {
    }

    @Override
    public void stop(int stopReason) {
    }

    @Override
    public void play() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void seek(int msec) {
    }

    @Override
    public void seek(long msec){

    }
    @Override
    public void skipNext() {
    }

    @Override
    public void skipPrev() {
    }

    @Override
    public VideoStatus getVideoStatus() {
        // Returns null, as VZBAdapter does when it has no next adapter.
        return null;
    }

    @Override
    public void setVideoStatusListener(IVideoStatusListener mVideoStatusListener) {
        // There is no null check, so passing null clears the stored listener.
        this.mVideoStatusListener = mVideoStatusListener;
    }

    @Override
    public IVideoStatusListener getVideoStatusListener() {
        return mVideoStatusListener;
    }

    @Override
    public AdStatus getAdStatus() {
        return null;
    }

    @Override
    public void setAdStatusListener(IAdStatusListener mAdStatusListener) {
        this.mAdStatusListener = mAdStatusListener;
    }

    @Override
    public IAdStatusListener getAdStatusListener() {
        return mAdStatusListener;
    }

    @Override
    public void setVolume(float fraction) {

    }

    @Override
    public float getVolume() {
        // Matches the -1 that VZBAdapter returns without a next adapter, so callers get the same
        // value in both cases.
        return -1.0f;
    }

    @Override
    public void setMute() {

    }

    @Override
    public void setVolumeStatusListener(IVolumeStatusListener mVolumeStatusListener) {
        this.mVolumeStatusListener = mVolumeStatusListener;
    }

    @Override
    public IVolumeStatusListener getVolumeStatusListener() {
        return mVolumeStatusListener;
    }

    @Override
    public VideoTrackInfo getActiveTrackInfo() {
        return null;
    }

    @Override
    public void setActiveTrackInfo(VideoTrackInfo videoTrackInfo) {

    }

    @Override
    public void onSelectActiveTrackInfo(VideoTrackInfo videoTrackInfo) {

    }

    @Override
    public void ccOn() {
    }

    @Override
    public void ccOff() {
    }

    @Override
    public void onEvent(CustomEvent event) {
    }


}
