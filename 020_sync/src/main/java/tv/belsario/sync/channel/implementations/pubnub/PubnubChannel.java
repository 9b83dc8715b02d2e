/*
 * Binds a channel to the shared PubnubService: connect subscribes it, send publishes through it
 * and disconnect unsubscribes it, each after the BaseChannel step that stores the callback or
 * logs.
 */
package tv.belsario.sync.channel.implementations.pubnub;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class PubnubChannel extends BaseChannel {

	public PubnubChannel(String channelID) {
		super(channelID);
	}

	@Override
	public void connect(IChannelProvider.IChannelStatusCallback callback) {
		// The base call stores the callback first, and onDisconnection later reads it.
		super.connect(callback);
		PubnubService.getInstance().subscribe(this, callback);
	}
	
	@Override
	public void send(SyncMessage message, final ICommandCallback<Boolean> callback) {
		super.send(message, callback);
		PubnubService.getInstance().send(message, this, callback);
	}

	@Override
	public void disconnect() {
		super.disconnect();
		PubnubService.getInstance().disconnect(this);
	}

	public void onDisconnection() {
		mConnectionCallback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "Disconnected"));
	}

}
