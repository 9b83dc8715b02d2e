/*
 * Wraps a StopMessage as a VideoInfoMessageWrapper, adding nothing beyond the parent constructor.
 */
package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.sync.message.StopMessage;

public class StopMessageWrapper extends VideoInfoMessageWrapper {

    public StopMessageWrapper(@NonNull StopMessage stopMessage) {

        super(stopMessage);
    }
}
