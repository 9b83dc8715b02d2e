/*
 * Wraps a VZBBaseAdapter and forwards every player operation to it, logging most calls with the
 * wrapper's runtime class name. The delegate may be null, from the no-arg constructor or
 * setBase(null). In that case void methods do nothing, object getters return null and getVolume
 * returns -1. setBase can swap the delegate at any time, and later calls go to the new one.
 */
package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class VZBAdapter extends VZBBaseAdapter
{
    private static final String TAG = VZBAdapter.class.getSimpleName();

    /**
     * Protected, so subclasses can reach the delegate directly and bypass the null checks done
     * here.
     */
    protected VZBBaseAdapter base;
    /**
     * Creates a wrapper with no delegate, so every call is a no-op until setBase supplies one.
     */
    public VZBAdapter()
    {
        base = null;
    }

    /**
     * Wraps the given adapter at construction. Passing null behaves like the no-arg constructor.
     */
    public VZBAdapter(VZBBaseAdapter base) {
        this.base = base;
    }

    public void setBase(VZBBaseAdapter base) {
        this.base = base;
    }

    public VZBBaseAdapter getBase() {
        return this.base;
    }

    @Override
    public void stop()
    {
        if(null == base){
            return;
        }

        // getClass().getName() logs the runtime class, so a subclass of this wrapper shows its own
        // name in the trace.
        Logger.v(TAG, "STOP         | " + this.getClass().getName());
        this.base.stop();
    }

    @Override
    public void play()
    {
        if(null == base){
            return;
        }

        Logger.v(TAG, "PLAY         | " + this.getClass().getName());
        this.base.play();
    }

    @Override
    public void pause()
    {
        if(null == base){
            return;
        }

        Logger.v(TAG, "PAUSE        | " + this.getClass().getName());
        this.base.pause();
    }

    @Override
    public void seek(int position)
    {
        if(null == base){
            return;
        }

        Logger.v(TAG, "SEEK         | " + this.getClass().getName());
        // The position is passed through unchanged, with no range check here.
        this.base.seek(position);
    }

    @Override
    public VideoStatus getVideoStatus()
    {
        if(null == base){
            return null;
        }

        Logger.v(TAG, "VIDEO_STATUS | " + this.getClass().getName());
        return this.base.getVideoStatus();
    }

    @Override
    public void setVideoStatusListener(IVideoStatusListener listener) {
        // A listener set while base is null is discarded, not kept for a later delegate. After
        // setBase, listeners must be registered again.
        if(null == base){
            return;
        }

        this.base.setVideoStatusListener(listener);
    }

    @Override
    public IVideoStatusListener getVideoStatusListener() {
        if(null == base){
            return null;
        }

        return this.base.getVideoStatusListener();
    }

    @Override
    public AdStatus getAdStatus()
    {
        if(null == base){
            return null;
        }

        Logger.v(TAG, "AD_STATUS    | " + this.getClass().getName());
        return this.base.getAdStatus();
    }

    @Override
    public void setAdStatusListener(IAdStatusListener listener) {
        // Same drop-on-null rule as the video status listener. The ad listener is held only by the
        // delegate.
        if(null == base){
            return;
        }

        this.base.setAdStatusListener(listener);
    }

    @Override
    public IAdStatusListener getAdStatusListener() {
        if(null == base){
            return null;
        }

        return this.base.getAdStatusListener();
    }

    @Override
    public void setVolume(float volume)
    {
        if(null == base){
            return;
        }

        Logger.v(TAG, "SET_VOL      | " + this.getClass().getName());
        this.base.setVolume(volume);
    }

    @Override
    public float getVolume()
    {
        if(null == base){
            // The -1 sentinel marks "no delegate". Callers should treat a negative result as no
            // reading rather than as a level.
            return -1;
        }

        Logger.v(TAG, "GET_VOL      | " + this.getClass().getName());
        return this.base.getVolume();
    }

    @Override
    public void setMute()
    {
        if(null == base){
            return;
        }

        Logger.v(TAG, "SET_MUTE     | " + this.getClass().getName());
        this.base.setMute();
    }

    @Override
    public void setVolumeStatusListener(IVolumeStatusListener listener)
    {
        // Volume listeners follow the same rule: kept only by the delegate and dropped while none
        // is set.
        if(null == base){
            return;
        }

        this.base.setVolumeStatusListener(listener);
    }

    @Override
    public IVolumeStatusListener getVolumeStatusListener()
    {
        if(null == base){
            return null;
        }

        return this.base.getVolumeStatusListener();
    }

    @Override
    public void ccOn()
    {
        if(null == base){
            return;
        }

        Logger.v(TAG, "CC_ON       | " + this.getClass().getName());
        this.base.ccOn();
    }

    @Override
    public void ccOff()
    {
        if(null == base){
            return;
        }

        Logger.v(TAG, "CC_OFF      | " + this.getClass().getName());
        this.base.ccOff();
    }

}
