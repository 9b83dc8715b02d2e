/*
 * Converts a SyncMessageEvent into a CustomEvent by letting a new CustomEvent fill itself from the
 * event, and returns null for null input.
 */
package tv.belsario.screen.model.sync.implementations.converter;

import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.Logger;

public class SyncMessageConverter {
    public static final String LOG_TAG = "VZBSDK_SyncMessageConverter";

    public static CustomEvent getCustomEvent(SyncMessageEvent syncMessageEvent) {
        try {
            if (null == syncMessageEvent) {
                return null;
            }

            CustomEvent customEvent = new CustomEvent();
            customEvent.fromSyncMessageEvent(syncMessageEvent);
            return customEvent;
        }catch (Exception e) {
            Logger.e(LOG_TAG, "Exception occurred while converting SyncMessageEvent to CustomEvent", e);
        }

        return null;
    }
}
