/*
 * Builds a singly linked chain of adapters in which each call is passed down to next. Each
 * forwarding method returns early with a default when next is null: nothing for commands, null for
 * status and listener getters, and -1 for volume. Otherwise it logs the command with the runtime
 * class name and calls the same method on next, so a subclass can act and then call super to
 * continue down the chain. The three track-info methods are the exception and never forward.
 */
package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.utils.Logger;

/**
 * @class VZBAdapter
 *
 * @brief Belsario base adapter
 */
public class VZBAdapter extends VZBBaseAdapter {

    private static final String LOG_TAG = "VZBSDKPlayerAdapter";

    //
    // Instance variables
    //
    protected VZBAdapter next;

    //
    // Constructors/factories

    public VZBAdapter() {
        super();
        next = null;
    }

    public VZBAdapter(VZBAdapter adapter) {
        super();
        // The given adapter becomes next; passing null gives the same standalone adapter as the
        // no-argument constructor.
        next = adapter;
    }

    /**
     * Set next adapter (to be invoked in the links)
     */
    public void setNext(VZBAdapter adapter) {
        // Replaces any existing link; the adapters after the old next drop out of this chain
        // unless the new adapter links to them.
        next = adapter;
    }

    /**
     * Get next adapter
     */
    public VZBAdapter getNext() {
        return next;
    }

    public VZBAdapter getLast() {
        // Recursive walk to the tail. The chain must have no loops, because a loop built with
        // setNext would recurse until the stack overflows. Example: for A->B->C, calling it on A,
        // B or C returns C.
        if (next == null) {
            return this;
        } else {
            return next.getLast();
        }
    }


    //
    // Implementation of adapter functions
    //

    @Override
    public void stop() {
        if (next == null)
            return;

        // getClass() names the runtime subclass, so in a chain A->B each hop logs its own class
        // once before forwarding.
        Logger.v(LOG_TAG, "STOP         | " + getClass().getName());
        next.stop();
    }

    @Override
    public void stop(int stopReason) {
        if (next == null)
            return;

        Logger.v(LOG_TAG, "STOP(" + stopReason + ")         | " + getClass().getName());
        next.stop(stopReason);
    }

    @Override
    public void play() {
        if (next == null)
            return;

        Logger.v(LOG_TAG, "PLAY         | " + getClass().getName());
        next.play();
    }

    @Override
    public void pause() {
        if (next == null)
            return;

        Logger.v(LOG_TAG, "PAUSE        | " + getClass().getName());
        next.pause();
    }

    @Override
    public void seek(int msec) {
        if (next == null)
            return;

        Logger.v(LOG_TAG, "V1 SEEK         | " + getClass().getName());
        // Example: in a chain VZBAdapter -> MediaControllerPlayerAdapter, seek(int) reaches the
        // controller's seekTo. seek(long) instead reaches the second adapter's inherited
        // seek(long), finds no next and stops there.
        next.seek(msec);
    }

    @Override
    public void seek(long msec) {
        if (next == null)
            return;

        Logger.v(LOG_TAG, "SEEK         | " + getClass().getName());
        next.seek(msec);
    }

    @Override
    public void skipNext() {
        if (next == null)
            return;

        Logger.v(LOG_TAG, "SKIP_NEXT    | " + getClass().getName());
        next.skipNext();
    }

    @Override
    public void skipPrev() {
        if (next == null)
            return;

        Logger.v(LOG_TAG, "SKIP_PREV    | " + getClass().getName());
        next.skipPrev();
    }


    @Override
    public VideoStatus getVideoStatus() {
        if (next == null)
            return null;

        Logger.v(LOG_TAG, "VIDEO_STATUS | " + getClass().getName());
        return next.getVideoStatus();
    }


    @Override
    public void setVideoStatusListener(IVideoStatusListener listener) {
        // Listener setters do not store the listener here; it is kept only by an adapter that
        // overrides the setter, such as NoOpAdapter, and is dropped if the chain ends at a plain
        // VZBAdapter.
        if (next == null)
            return;

        next.setVideoStatusListener(listener);
    }

    @Override
    public IVideoStatusListener getVideoStatusListener() {
        if (next == null)
            return null;

        return next.getVideoStatusListener();
    }

    @Override
    public AdStatus getAdStatus() {
        if (next == null)
            return null;

        Logger.v(LOG_TAG, "AD_STATUS    | " + getClass().getName());
        return next.getAdStatus();
    }

    @Override
    public void setAdStatusListener(IAdStatusListener listener) {
        if (next == null)
            return;

        next.setAdStatusListener(listener);
    }

    @Override
    public IAdStatusListener getAdStatusListener() {
        if (next == null)
            return null;

        return next.getAdStatusListener();
    }

    @Override
    public void setVolume(float fraction) {
        if (next == null)
            return;

        Logger.v(LOG_TAG, "SET_VOL      | " + getClass().getName());
        next.setVolume(fraction);
    }

    @Override
    public float getVolume() {
        // -1 lies outside the [0,1] volume range, which keeps it distinct from any real reading.
        if (next == null)
            return -1;

        Logger.v(LOG_TAG, "GET_VOL      | " + getClass().getName());
        return next.getVolume();
    }

    @Override
    public void setMute() {
        if (next == null)
            return;

        Logger.v(LOG_TAG, "SET_MUTE     | " + getClass().getName());
        next.setMute();
    }

    @Override
    public void setVolumeStatusListener(IVolumeStatusListener listener) {
        if (next == null)
            return;

        // No need to log it, since this is just a natural event

        next.setVolumeStatusListener(listener);
    }

    @Override
    public IVolumeStatusListener getVolumeStatusListener() {
        if (next == null)
            return null;

        // No need to log it, since this is just a natural event
        return next.getVolumeStatusListener();
    }

    @Override
    public VideoTrackInfo getActiveTrackInfo() {
        // Unlike the other methods, the track-info calls do not forward, so a track set on the
        // head never reaches adapters further down unless the head overrides these methods.
        return null;
    }

    @Override
    public void setActiveTrackInfo(VideoTrackInfo trackInfo) {

    }

    @Override
    public void onSelectActiveTrackInfo(VideoTrackInfo selectedVideoTrackInfo) {

    }

    @Override
    public void ccOn() {
        if (next == null)
            return;

        Logger.v(LOG_TAG, "CC_ON       | " + getClass().getName());
        next.ccOn();
    }

    @Override
    public void ccOff() {
        if (next == null)
            return;

        Logger.v(LOG_TAG, "CC_OFF      | " + getClass().getName());
        next.ccOff();
    }

    @Override
    public void onEvent(CustomEvent event) {
        if (next == null)
            return;

        Logger.v(LOG_TAG, "EVENT       | " + getClass().getName());
        // The event is passed on unchanged; an adapter that overrides onEvent without calling
        // super ends its delivery there.
        next.onEvent(event);
    }
}
