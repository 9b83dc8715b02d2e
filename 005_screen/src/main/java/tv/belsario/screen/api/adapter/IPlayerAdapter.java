package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;

/**
 * The player as the sync clients see it: the commands they forward to it, the status they poll
 * from it and the listeners they attach to it. Written from its callers; {@link VZBAdapter}
 * already has every one of these members.
 */
public interface IPlayerAdapter {

    void play();

    void pause();

    void seek(long msec);

    void skipNext();

    void skipPrev();

    void stop(int stopReason);

    VideoStatus getVideoStatus();

    AdStatus getAdStatus();

    VideoTrackInfo getActiveTrackInfo();

    void setActiveTrackInfo(VideoTrackInfo trackInfo);

    void onSelectActiveTrackInfo(VideoTrackInfo selectedVideoTrackInfo);

    void onEvent(CustomEvent event);

    void setVideoStatusListener(IVideoStatusListener listener);

    void setAdStatusListener(IAdStatusListener listener);

    void setVolumeStatusListener(IVolumeStatusListener listener);
}
