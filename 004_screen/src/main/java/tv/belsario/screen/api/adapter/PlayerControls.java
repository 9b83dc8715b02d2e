package tv.belsario.screen.api.adapter;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;

/**
 * @class PlayerControls
 *
 * @brief Belsario player device adapter provides a bridge between the Belsario SDK and app specific player controls.
 */
public interface PlayerControls {

    //
    // Player lifecycle methods
    //

    /**
     * Called to stop the video.
     */
    void stop();

    /**
     * Called to play the video.
     */
    void play();

    /**
     * Called to seek to the specified position in the video.
     *
     * @param positionInMilliSeconds Seek to specific position in the video (milli-seconds).
     */
    void seek(long positionInMilliSeconds);

    /**
     * Called to pause the video.
     */
    void pause();

    /**
     * Called to skip to the next video (e.g. in the playlist).
     */
    void skipNext();

    /**
     * Integer overload kept next to seek(long). VZBAdapter passes each overload to the same one on
     * next. MediaControllerPlayerAdapter overrides only this form and
     * MediaSessionCompatPlayerAdapter only the long form, so callers reach different adapters
     * depending on which overload they use.
     */
    void seek(int position);

    //
    // VideoStatus getter/setter methods
    //

    /**
     * Called to get the current {@link VideoStatus} for the video that is being played.
     *
     * @return Request the current {@link VideoStatus} for the video that is being played.
     */
    VideoStatus getVideoStatus();

    /**
     * Called to set the {@link IVideoStatusListener} for listening to video playback events.
     *
     * @param mVideoStatusListener {@link IVideoStatusListener} to emit video playback events.
     */
    void setVideoStatusListener(IVideoStatusListener mVideoStatusListener);

    /**
     * Request the currently set {@link IVideoStatusListener} that listens to video playback events.
     *
     * @return Currently set {@link IVideoStatusListener} that listens to video playback events.
     */
    IVideoStatusListener getVideoStatusListener();


    //
    // IS_PLAYING
    //


    public boolean isPlaying();

    //
    // AdStatus getter/setter
    //

    /**
     * Request the {@link AdStatus} for the advertisement that is being played.
     *
     * @return Request the current {@link AdStatus} for the advertisement that is being played.
     */
    AdStatus getAdStatus();

    /**
     * Called to set the {@link IAdStatusListener} for listening to advertisement playback events.
     *
     * @param mAdStatusListener {@link IAdStatusListener} to emit advertisement playback events.
     */
    void setAdStatusListener(IAdStatusListener mAdStatusListener);

    /**
     * Request the currently set {@link IAdStatusListener} that listens to advertisement playback events.
     *
     * @return Currently set {@link IAdStatusListener} that listens to advertisement playback events.
     */
    IAdStatusListener getAdStatusListener();


    //
    // Volume status
    //

    /**
     * Called to set the volume to the specified fraction by setting the device volume between [0,1].
     *
     * @param fraction Video volume to set between [0,1].
     */
    void setVolume(float fraction);

    /**
     * Request the current volume to the specified fraction.
     *
     * @return Current volume between [0,1].
     */
    float getVolume();

    /**
     * Called to mute the volume of the video.
     */
    void setMute();

    /**
     * Called to set the provided {@link IVolumeStatusListener} to get volume change events.
     *
     * @param mVolumeStatusListener {@link IVolumeStatusListener} to emit volume change events.
     */
    void setVolumeStatusListener(IVolumeStatusListener mVolumeStatusListener);

    /**
     * Returns the set {@link IVolumeStatusListener} that listens to volume change events.
     * @return The set {@link IVolumeStatusListener} that listens to volume change events.
     */
    IVolumeStatusListener getVolumeStatusListener();

    //
    // Caption Status
    //

    /**
     * Called to get the current {@link tv.belsario.screen.api.messages.VideoTrackInfo} for the video that is being played.
     *
     * @return Request the current {@link tv.belsario.screen.api.messages.VideoTrackInfo} for the video that is being played.
     */
    VideoTrackInfo getActiveTrackInfo();

    /**
     * Called to set the active {@link VideoTrackInfo} or text track.
     */
    void setActiveTrackInfo(VideoTrackInfo videoTrackInfo);

    /**
     * Called when an active {@link VideoTrackInfo} is selected.
     */
    void onSelectActiveTrackInfo(VideoTrackInfo videoTrackInfo);

    //
    // Handle custom Events
    //

    /**
     * Called to handle custom event published on the sender devices to the TV.
     */
    void onEvent(@NonNull CustomEvent event);

}
