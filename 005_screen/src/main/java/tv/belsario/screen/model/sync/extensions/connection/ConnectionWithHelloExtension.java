/*
 * Keeps the connection status at NOT_CONNECTED until the peer sends a HELLO request. It then calls
 * hello with "rsp", marks the client CONNECTED and reports success to the callback stored by
 * postConnect. Success is reported at most once per postConnect, because its flag is cleared only
 * there. disconnect sets the status back to NOT_CONNECTED and cancels any pending hello command.
 */
package tv.belsario.screen.model.sync.extensions.connection;

import androidx.annotation.NonNull;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.model.sync.base.BaseReceiverSyncClient;
import tv.belsario.screen.model.sync.extensions.BaseReceiverSyncClientExtension;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.MetaCommand;

public class ConnectionWithHelloExtension extends BaseReceiverSyncClientExtension {

    private boolean didSendConnectionSuccess;
    private MetaCommand mHelloCmd;

    public ConnectionWithHelloExtension(@NonNull BaseReceiverSyncClient extendedClient, long timeoutInMillis) {
        this(extendedClient);
    }

    public ConnectionWithHelloExtension(@NonNull BaseReceiverSyncClient extendedClient) {
        super(extendedClient);
    }

    @Override
    protected void extend() {
        // Starting value of the status that getConnectionStatus reports.
        mConnectionStatus = BaseReceiverSyncClient.SyncConnectionStatus.NOT_CONNECTED;
    }

    @Override
    public BaseReceiverSyncClient.SyncConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    @Override
    public void postConnect(SyncChannelConfig channel, String alias, boolean reconnect, IChannelProvider.IChannelStatusCallback connectionCallback) {
        super.postConnect(channel, alias, reconnect, connectionCallback);
        // Store the callback to call once we receive HELLO handshake messages
        setConnectionCallback(connectionCallback);
        // Re-arms the one-shot success callback for the next HELLO request.
        didSendConnectionSuccess = false;
    }

    @Override
    public void disconnect() {
        mConnectionStatus = BaseReceiverSyncClient.SyncConnectionStatus.NOT_CONNECTED;
        log();
        if (null != mHelloCmd) {
            mHelloCmd.cancel();
            mHelloCmd = null;
        }
        // The status is reset and the hello command cancelled before the superclass disconnect
        // runs.
        super.disconnect();
    }

    @Override
    public void onReceive(SyncMessage msg) {

        // The superclass sees every message first, HELLO messages included.
        super.onReceive(msg);

        // The type match ignores case, so "REQ" counts too. Each repeated request still gets a
        // reply and keeps the status CONNECTED.
        if (msg.getClass().equals(HelloMessage.class) && msg.getType().equalsIgnoreCase("req")) {
            hello("rsp");
            mConnectionStatus = BaseReceiverSyncClient.SyncConnectionStatus.CONNECTED;
            if (!didSendConnectionSuccess && null != getConnectionCallback()) {
                getConnectionCallback().onConnectionSuccess();
                didSendConnectionSuccess = true;
            }
        }
    }

}
