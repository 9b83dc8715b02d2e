package tv.belsario.sync.channel.factory;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.config.api.SyncChannelConfig;

/**
 * Fills in a channel config from the cloud with this device's data.
 */
public class SyncChannelConfigFactory {

	/**
	 * Data to put into a channel ID, by placeholder name (for example "device_id", "ext_ip").
	 */
	public interface ChannelConfigDataProvider {
		HashMap<String, String> getData();
	}

	/**
	 * Returns a copy of config whose channel ID has each "{name}" replaced by the provider's value
	 * for name; the config itself is left as it is. For example "tv-{app_id}-{device_id}" with
	 * app_id "a1" and device_id "d9" gives "tv-a1-d9". A placeholder without a value leaves the
	 * channel ID empty. The provider is asked only when the ID holds a placeholder.
	 */
	public SyncChannelConfig getEnrichedSyncChannelConfig(SyncChannelConfig config, ChannelConfigDataProvider dataProvider) {
		String channelId = config.getChannelId();

		if (null != channelId && channelId.contains("{")) {
			for (Map.Entry<String, String> entry : dataProvider.getData().entrySet()) {
				if (null != entry.getValue()) {
					channelId = channelId.replace("{" + entry.getKey() + "}", entry.getValue());
				}
			}
			if (channelId.matches(".*\\{\\w+\\}.*")) {
				channelId = "";
			}
		}

		SyncChannelConfig enrichedConfig = new SyncChannelConfig();
		enrichedConfig.setChannelType(config.getChannelType());
		enrichedConfig.setChannelId(channelId);
		enrichedConfig.setSenderFilteringStrategy(config.getSenderFilteringStrategy());
		return enrichedConfig;
	}

}
