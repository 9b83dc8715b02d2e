package tv.belsario.sync.channel.factory;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.channel.base.BaseChannel;

public class TVSyncChannelFactory {

	/**
	 * Creates the TV's channel for the config's channel type. PubNub ("pubnub", any letter case)
	 * is the only transport, so any other type gives null.
	 */
	public static BaseChannel create(SyncChannelConfig config) {
		if ("pubnub".equalsIgnoreCase(config.getChannelType())) {
			return SyncChannelFactory.createPubnubChannelForTV(config);
		}
		return null;
	}

}
