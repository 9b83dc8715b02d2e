/*
 * Converts a sync-layer message event into the screen API's CustomEvent, returning null rather
 * than throwing.
 */
package tv.belsario.screen.repackaged;

import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.Logger;

public class SyncMessageConverter {

    public static final String TAG = "VZBSDK_" + SyncMessageConverter.class.getSimpleName();

    public static CustomEvent convertToCustomEvent(SyncMessageEvent e) {
        if (e != null) {
            try {
                CustomEvent customEvent = new CustomEvent();
                // Any exception during the copy is logged and yields null, as a null input does,
                // so callers must check the result.
                customEvent.fromSyncMessageEvent(e);
                return customEvent;
            } catch (Exception exception) {
                Logger.e(TAG, "Exception occurred while converting SyncMessageEvent to CustomEvent", exception);
                return null;
            }
        } else {
            return null;
        }
    }

}
