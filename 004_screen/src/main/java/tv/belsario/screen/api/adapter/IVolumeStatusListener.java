package tv.belsario.screen.api.adapter;

/**
 * Receives volume changes that a player adapter emits.
 */
public interface IVolumeStatusListener {

    /**
     * @param volume the new volume between [0,1]
     */
    void onVolumeChanged(float volume);
}
