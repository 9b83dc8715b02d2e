/*
 * Wraps the caller's session listener so that sender connect and disconnect events update a set of
 * sender ids before being forwarded. It adds an onSendersActive call on the first arrival and an
 * onSendersInactive call on the last departure. Connection, failure and disconnection callbacks
 * pass straight through.
 */
package tv.belsario.screen.repackaged;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Tracks the senders connected to this receiver and reports when senders
 * become active or inactive.
 */
public class PresenceExtension extends SyncReceiverExtension {
    public static final String LOG_TAG = "VZBSDK_PresenceExtension";

    /**
     * Being a set, a sender id reported as connected twice is counted once and does not trigger
     * onSendersActive a second time.
     */
    public Set<String> connectedSenders = Collections.synchronizedSet(new HashSet<String>());

    public PresenceExtension(@NonNull Context context, @NonNull BaseSyncReceiverClient2 receiverClient) {
        super(context, receiverClient);
    }

    @Override
    public void connect(SyncChannelConfig syncChannelConfig, String appId, boolean screenLocked, BelsarioSessionListener listener) {
        // Only the wrapper reaches the superclass, so every sender event goes through the set
        // bookkeeping below before the caller sees it.
        super.connect(syncChannelConfig, appId, screenLocked, new BelsarioSessionListener() {
            @Override
            public void onConnectionSuccess() {
                listener.onConnectionSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                listener.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                listener.onDisconnection(error);
            }

            @Override
            public void onSenderConnected(String senderId) {
                Logger.v(LOG_TAG, "Sender connected " + senderId);
                // For example, A then B connecting gives sizes 1 and 2, so only A triggers
                // onSendersActive; A then B leaving gives sizes 1 and 0, so only B's departure
                // triggers onSendersInactive.
                boolean added = connectedSenders.add(senderId);
                // Fires when a new sender is added and the set then holds exactly one sender.
                // It fires before onSenderConnected.
                if (added && connectedSenders.size() == 1) {
                    listener.onSendersActive();
                }
                listener.onSenderConnected(senderId);
            }

            @Override
            public void onSenderDisconnected(String senderId) {
                Logger.v(LOG_TAG, "Sender disconnected " + senderId);
                // A disconnect for an id never added returns false, so no inactive event fires,
                // but onSenderDisconnected is still forwarded.
                boolean removed = connectedSenders.remove(senderId);
                // Fires when a known sender is removed and the set is then empty.
                if (removed && connectedSenders.size() == 0) {
                    listener.onSendersInactive();
                }
                listener.onSenderDisconnected(senderId);
            }

            @Override
            public void onSendersActive() {
                // Active and inactive events raised by the superclass are forwarded unchanged, in
                // addition to those derived from the set.
                listener.onSendersActive();
            }

            @Override
            public void onSendersInactive() {
                listener.onSendersInactive();
            }
        });
    }
}
