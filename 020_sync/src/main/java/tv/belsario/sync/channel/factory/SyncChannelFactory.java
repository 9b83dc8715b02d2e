package tv.belsario.sync.channel.factory;

import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.extensions.DuplicateCheckExtension;
import tv.belsario.sync.channel.extensions.SendDelayExtension;
import tv.belsario.sync.channel.extensions.SenderCheckExtension;
import tv.belsario.sync.channel.implementations.pubnub.PubnubChannel;

public class SyncChannelFactory {
	
	/**
	 * Create the base channel and then wrap with 0+ extensions
	 */
	public static BaseChannel create(String channelID) {
		BaseChannel channel;
		channel = new PubnubChannel(channelID);
		// Inbound messages pass these layers inside-out and sends pass outside-in, so sender
		// filtering precedes the duplicate cache and TX stamping follows the send delay.
		channel = new SenderCheckExtension(channel);
		channel = new DuplicateCheckExtension(channel);
		channel = new SendDelayExtension(channel);
		return channel;
	}
	
}
