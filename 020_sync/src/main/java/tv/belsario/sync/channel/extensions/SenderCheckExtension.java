/*
 * Filters received messages by sender. A hello message whose sender type matches this device's
 * type, ignoring case, is dropped, and so is any message whose header sender ID starts with
 * "android" or "ios"; everything else passes. Sending is not changed.
 */
package tv.belsario.sync.channel.extensions;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public class SenderCheckExtension extends BaseChannelExtension {

	private static final String LOG_TAG = "SenderCheckExtension";

	public SenderCheckExtension(BaseChannel channel) {
		super(channel);
	}

	@Override
	protected void extent() {
	}

	@Override
	protected boolean beforeReceive(SyncMessage message) {
		
		// The device's sender type is read again for each message.
		String mySenderType = IDUtils.getMySenderType();
		
		// this one checks hello messages
		if (message instanceof HelloMessage) {

			HelloMessage downcast = (HelloMessage)message;

			// A hello with no sender type is not filtered here and still goes through the sender
			// ID checks below.
			if (null != downcast.getSenderType() && downcast.getSenderType().equalsIgnoreCase(mySenderType)) {
				Logger.w(BASE_TAG, String.format("%s: FILTERING message %s", StringUtils.subString(LOG_TAG, 32), message));
				return false;
			}

		}
		
		// this one checks common message headers

		// ignore android phones
		if (message.getHeader().senderID.startsWith("android")) {
			Logger.w(BASE_TAG, String.format("%s: FILTERING message from Android %s", StringUtils.subString(LOG_TAG, 32), message));
			return false;
		}

		// ignore ios phones
		if (message.getHeader().senderID.startsWith("ios")) {
			Logger.w(BASE_TAG, String.format("%s: FILTERING message from iOS %s", StringUtils.subString(LOG_TAG, 32), message));
			return false;
		}

		return true;
		
	}

}
