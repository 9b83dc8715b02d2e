package tv.belsario.sync.channel.factory;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.extensions.BaseChannelExtension;
import tv.belsario.sync.channel.extensions.DuplicateCheckExtension;
import tv.belsario.sync.channel.extensions.SendDelayExtension;
import tv.belsario.sync.channel.extensions.SenderCheckExtension;
import tv.belsario.sync.channel.implementations.pubnub.PubnubChannel;
import tv.belsario.sync.message.SyncMessage;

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

	/**
	 * Same chain as create(String), for the config's channel ID.
	 */
	public static BaseChannel create(SyncChannelConfig config) {
		return create(config.getChannelId());
	}

	/**
	 * The TV's channel: it hears the phones, so there is no sender-type check. With
	 * FILTER_MESSAGES_FROM_SELF, the TV's own messages, which PubNub delivers back to it, are
	 * dropped before the duplicate cache.
	 */
	public static BaseChannel createPubnubChannelForTV(SyncChannelConfig config) {
		BaseChannel channel;
		channel = new PubnubChannel(config.getChannelId());
		if (config.getSenderFilteringStrategy() == SyncChannelConfig.SenderFilteringStrategy.FILTER_MESSAGES_FROM_SELF) {
			channel = new SelfFilterExtension(channel);
		}
		channel = new DuplicateCheckExtension(channel);
		channel = new SendDelayExtension(channel);
		return channel;
	}

	/**
	 * Drops received messages whose header carries this device's ID.
	 */
	private static class SelfFilterExtension extends BaseChannelExtension {

		SelfFilterExtension(BaseChannel channel) {
			super(channel);
		}

		@Override
		protected void extent() {
		}

		@Override
		protected boolean beforeReceive(SyncMessage message) {
			return !IDUtils.getMyDeviceID().equals(message.getHeader().senderID);
		}
	}

}
