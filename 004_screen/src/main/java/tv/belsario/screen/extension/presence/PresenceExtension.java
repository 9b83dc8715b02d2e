/*
 * Tracks which senders are connected to a wrapped sync receiver client and reports when the first
 * sender appears and the last one leaves. connect hands the wrapped client a listener that
 * forwards every callback to the caller's listener unchanged. On onSenderMessage that listener
 * also adds the sender to a map keyed by senderId, and on onSenderData it removes the sender. From
 * these two paths, onSendersActive fires only when the map goes from empty to one entry, and
 * onSendersInactive only when removing a known sender empties it.
 */
package tv.belsario.screen.extension.presence;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.sync.listener.ConnectionListener;
import tv.belsario.screen.sync.receiver.BaseSyncReceiverClient;
import tv.belsario.screen.sync.decorator.SyncReceiverClientDecorator;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class PresenceExtension extends SyncReceiverClientDecorator {

    private static final String TAG = "VZBSDK_PresenceExtension";


    /**
     * Maps each connected sender's senderId to its userAgent. Only the size of the map decides
     * when the active and inactive callbacks fire from the add and remove paths.
     */
    private ConcurrentHashMap<String, String> senders;

    public PresenceExtension(@NonNull BaseSyncReceiverClient syncClient) {
        super(syncClient);
        senders = new ConcurrentHashMap<String, String>();
    }


    /**
     * The caller's connectionListener must not be null, because every forwarding callback calls it
     * directly.
     */
    @Override
    public void connect(final SyncChannelConfig syncChannelConfig,
                        final String deviceId,
                        final boolean clearHistory,
                        final ConnectionListener connectionListener) {
        // Connect to the wrapped client and then pass the callbacks through

        super.connect(syncChannelConfig, deviceId, clearHistory, new ConnectionListener() {
            @Override
            public void onConnectionSuccess() {
                connectionListener.onConnectionSuccess();
            }


            @Override
            public void onConnectionFailure(BelsarioError error) {

                connectionListener.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {

                connectionListener.onDisconnection(error);
            }

            @Override
            public void onSenderMessage(JSONObject senderDetail) {

                // The caller is notified before the map is updated, so a detail that lacks
                // senderId or userAgent still reaches the caller even though it is never tracked.
                connectionListener.onSenderMessage(senderDetail);
                try {
                    Logger.v(TAG, "Adding sender " + senderDetail);
                    // put returns the userAgent previously stored for that senderId. For example,
                    // if sender A arrives twice, the second put returns A's old agent and the size
                    // stays 1, so onSendersActive is not raised a second time.
                    String previousUserAgent = senders.put(senderDetail.getString("senderId"), senderDetail.getString("userAgent"));
                    Logger.v(TAG, "Available senders " + senders.size());
                    // We want to call onSendersActive only for first sender
                    if (previousUserAgent == null && senders.size() == 1)
                        connectionListener.onSendersActive();
                    else
                        Logger.v(TAG, "Do not call onSendersActive as the available senders are " + senders.size());

                } catch (JSONException e) {

                    Logger.e(TAG, "Failed to add sender to the connected list ", e);
                }
            }

            // Active and inactive events raised by the wrapped client itself pass straight
            // through, whatever the map holds.
            @Override
            public void onSendersActive() {

                connectionListener.onSendersActive();
            }

            @Override
            public void onSenderData(JSONObject senderDetail) {
                connectionListener.onSenderData(senderDetail);
                // The variable is declared outside the try block so that the finally block can
                // tell whether a sender was actually removed.
                String removedUserAgent = null;
                try {
                    Logger.v(TAG, "Removing sender " + senderDetail);
                    // Example: with senders {A, B}, removing A leaves one sender and raises
                    // nothing; removing B then empties the map and raises onSendersInactive.
                    removedUserAgent = senders.remove(senderDetail.getString("senderId"));

                } catch (JSONException e) {

                    Logger.e(TAG, "Failed to remove sender from the connected list ", e);
                }finally{
                    // We want to call onSendersInactive only for last sender
                    Logger.v(TAG, "Available senders " + senders.size());
                    // Only a known sender's removal can report inactive, so a bad or unknown
                    // sender arriving while the map is already empty reports nothing.
                    if(removedUserAgent != null && senders.size() == 0)
                        connectionListener.onSendersInactive();
                }
            }

            @Override
            public void onSendersInactive() {

                connectionListener.onSendersInactive();
            }
        });
    }

}
