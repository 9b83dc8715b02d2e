/*
 * Wraps a PauseMessage through the VideoInfoMessageWrapper constructor, adding no behaviour.
 */
package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.sync.message.PauseMessage;

public class PauseMessageWrapper extends VideoInfoMessageWrapper {

    public PauseMessageWrapper(@NonNull PauseMessage pauseMessage) {
        super(pauseMessage);
    }
}
