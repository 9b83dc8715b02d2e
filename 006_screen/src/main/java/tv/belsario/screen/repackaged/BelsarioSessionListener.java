package tv.belsario.screen.repackaged;

import tv.belsario.utils.BelsarioError;

/**
 * Interface to listen for connecting and disconnecting senders.
 */
public interface BelsarioSessionListener {
    /**
     * Called when a sender successfully connected to the receiver.
     */
    void onConnectionSuccess();

    /**
     * Called when a sender failed to connect to the receiver.
     *
     * @param e  the BelsarioError with information about this failure.
     */
    void onConnectionFailure(BelsarioError e);

    /**
     * Called when a sender was disconnected from the receiver. A BelsarioError is passed
     * along to give a reason why this sender was disconnected.
     *
     * @param e  the BelsarioError with information about this failure.
     */
    void onDisconnection(BelsarioError e);

    /**
     * Called when the first sender connects to the Receiver.
     */
    void onSendersActive();

    /**
     * Called when there are no more senders connected to the Receiver.
     */
    void onSendersInactive();

    /**
     * Called when any of the senders connect to the Receiver. If you are only
     * interested in the first sender that connects, or last sender that disconnects,
     * then use the methods onSendersActive or onSendersInactive.
     *
     * @param senderId  the device id of the connected sender.
     */
    void onSenderConnected(String senderId);

    /**
     * Called when any of the senders disconnect from the Receiver. If you are only
     * interested in the first sender that connects, or last sender that disconnects,
     * then use the methods onSendersActive or onSendersInactive.
     *
     * @param senderId  the device id of the disconnected sender.
     */
    void onSenderDisconnected(String senderId);

}
