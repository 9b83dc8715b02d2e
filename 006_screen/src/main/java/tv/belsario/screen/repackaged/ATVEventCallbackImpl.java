package tv.belsario.screen.repackaged;

import com.google.android.gms.cast.tv.CastReceiverContext;
import com.google.android.gms.cast.tv.SenderDisconnectedEventInfo;
import com.google.android.gms.cast.tv.SenderInfo;

import tv.belsario.utils.Logger;

/**
 * Tells the connect listener of AtvSyncClient of each Cast sender that connects or leaves, by its
 * sender id; PresenceExtension and DevicePresenceExtension keep their sender sets from these calls.
 */
public class ATVEventCallbackImpl extends CastReceiverContext.EventCallback {

    public static final String TAG = "VZBSDK_ATVEventCallback";

    public final BelsarioSessionListener listener;

    public ATVEventCallbackImpl(BelsarioSessionListener listener) {
        this.listener = listener;
    }

    public void onSenderConnected(SenderInfo senderInfo) {
        Logger.i(TAG, "onSenderConnected " + senderInfo.getSenderId());
        if (listener != null) {
            listener.onSenderConnected(senderInfo.getSenderId());
        }
    }

    public void onSenderDisconnected(SenderDisconnectedEventInfo eventInfo) {
        String senderId = eventInfo.getSenderInfo().getSenderId();
        Logger.i(TAG, "onSenderDisconnected " + senderId + " reason " + eventInfo.getDisconnectReason());
        if (listener != null) {
            listener.onSenderDisconnected(senderId);
        }
    }
}
