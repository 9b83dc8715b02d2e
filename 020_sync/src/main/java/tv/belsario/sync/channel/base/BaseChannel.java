package tv.belsario.sync.channel.base;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.model.PresenceEventResult;
import tv.belsario.sync.member.MemberInfo;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

/**
 * An channel simply joins the link between sender and listener.
 * Subclasses should implement the transport layer method's send
 * and disconnect.
 *
 */
abstract public class BaseChannel extends SyncMessageEmitter implements SyncMessageEmitter.SyncMessageReceiver {

	private final String LOG_TAG = "BaseChannel";

	/**
	 * Extensions report their wrapped channel's ID rather than this field.
	 */
	protected String mChannelID;
    protected IChannelProvider.IChannelStatusCallback mConnectionCallback;
    private IChannelProvider.IPresenceCallback mPresenceCallback;
    /**
     * Members present on the channel, kept from the transport's presence events.
     */
    private List<MemberInfo> mMembers = new CopyOnWriteArrayList<>();

	public BaseChannel(String channelID) {
		mChannelID = channelID;
	}

	public String getChannelID() {
		return mChannelID;
	}

	/**
	 * Opens the handler for this channel to start sending or receiving messages.
	 */
	public void connect(IChannelProvider.IChannelStatusCallback callback) {
        Logger.d(LOG_TAG, "Connecting to channel " + mChannelID);
        // Extensions forward connect inward, so only the innermost transport channel keeps this
        // callback.
        mConnectionCallback = callback;
    }

	/**
	 * Stops handling data for this channel and allows for this object to
	 * be garbage collected.
	 */
	public void disconnect() {
        Logger.w(LOG_TAG, "Disconnecting...");
    }

	/**
	 * Sends the sync message into the Sync ecosystem
	 */
	public void send(SyncMessage message, final ICommandCallback<Boolean> callback) {
		// This only logs; transport subclasses publish after calling super.
		log("SEND", message);
    }

	/**
	 * Event when message is received.
	 */
	@Override
	public void onReceive(SyncMessage message) { 
		// In a wrapped chain, the receiver is the extension one layer out.
		log("RECV", message);
		emit(message);
	}

	public void setPresenceCallback(IChannelProvider.IPresenceCallback callback) {
		mPresenceCallback = callback;
	}

	/**
	 * Returns a copy of the members present now.
	 */
	public List<MemberInfo> getMembers() {
		return new ArrayList<>(mMembers);
	}

	/**
	 * Called by the transport on each presence event: updates the members, then tells the presence
	 * callback, if one is set.
	 */
	public void onPresenceChanged(PresenceEventResult result) {
		PresenceEventResult told = result.applyTo(mMembers);
		if (null != mPresenceCallback) {
			mPresenceCallback.onPresenceChanged(told);
		}
	}

	protected void log(String action, SyncMessage message) {
		// The message must be non-null. The class name and channel ID are padded to 32 columns so
		// log lines align.
		String s = String.format("[%s] %-32s %-32s %s", action, StringUtils.subString(this.getClass().getSimpleName(), 32), StringUtils.subString(this.getChannelID(), 32), message.toString());

		if ("DROP".equals(action)) {
			Logger.w(LOG_TAG, s);
		} else {
			Logger.v(LOG_TAG, s);
		}

	}


}
