/*
 * Wraps a PlayMessage through the VideoInfoMessageWrapper constructor, adding no behaviour.
 */
package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.sync.message.PlayMessage;

public class PlayMessageWrapper extends VideoInfoMessageWrapper {

    public PlayMessageWrapper(@NonNull PlayMessage message) {
        super(message);
    }
}
