/*
 * Defines the messaging contract used by the sync layer. A caller registers a processor and a
 * status callback for a channel, may add a presence callback for the same channel, publishes JSON
 * messages with a boolean result callback, and deregisters the channel when it is done.
 */
package tv.belsario.sync;

import org.json.JSONObject;

import tv.belsario.sync.channel.model.PresenceEventResult;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public interface IChannelProvider {
	/**
	 * Receives each raw message delivered on a subscribed channel. The object's type is not fixed,
	 * so implementations must check it.
	 */
	public static interface IChannelProcessor {
		public void processChannelMsg(Object msg);
	}

	/**
	 * Failure is for a connection that could not be made, and disconnection is for one that was
	 * lost.
	 */
	public static interface IChannelStatusCallback {
		public void onConnectionSuccess();

		public void onConnectionFailure(BelsarioError error);

		public void onDisconnection(BelsarioError error);
	}

	public static interface IPresenceCallback {
		public void onPresenceChanged(PresenceEventResult result);
	}

	public void registerChannelHandler(String channel,
			IChannelProcessor processor, IChannelStatusCallback callback);

	/**
	 * Reports members joining and leaving the channel; deregisterChannelHandler ends it.
	 */
	public void registerPresenceHandler(String channel, IPresenceCallback callback);

	public void deregisterChannelHandler(String channel);

	public void sendMsg(String channel, JSONObject msg,
			ICommandCallback<Boolean> callback);

}
