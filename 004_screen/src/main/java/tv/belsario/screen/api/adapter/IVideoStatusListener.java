package tv.belsario.screen.api.adapter;

/**
 * Receives the video playback events that a player adapter emits.
 */
public interface IVideoStatusListener {

    void onLoadEvent();

    void onBufferingEvent();

    void onPausedEvent();

    void onFinishedEvent();

    void onFailedEvent();
}
