package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.sync.message.SeekMessage;

/**
 * Seek message
 */
public class SeekSyncMessage extends VideoInfoMessageWrapper {

    /**
     * Constructor.
     *
     * @param message  the SeekMessage.
     */
    public SeekSyncMessage(@NonNull SeekMessage message) {
        // Adds no seek-specific handling beyond passing the message to the wrapper.
        super(message);
    }
}
