/*
 * Wraps an inner channel: connect, disconnect, send, presence, members and channel ID are passed
 * down to it, and received messages come back up because the wrapper registers itself as the inner
 * channel's receiver. Subclasses filter through beforeSend and beforeReceive, and a filtered
 * message is logged as DROP instead of passed on. Wrappers can be stacked, each seeing only the
 * channel below it.
 */
package tv.belsario.sync.channel.extensions;

import java.util.List;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.member.MemberInfo;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;

public abstract class BaseChannelExtension extends BaseChannel {

	protected static String BASE_TAG = "BaseChannelExtension";
    protected String LOG_TAG = this.getClass().getSimpleName();

	protected BaseChannel mExtendedChannel;

	public BaseChannelExtension(BaseChannel channel) {

		super(channel.getChannelID());
		mExtendedChannel = channel;
		mExtendedChannel.addReceiver(this);
		// Runs inside the superclass constructor, before the subclass's own field initializers, so
		// state set here must go in fields without initializers or it is overwritten.
		extent();

	}

	abstract protected void extent();

	@Override
	public void connect(IChannelProvider.IChannelStatusCallback callback) {
		mExtendedChannel.connect(callback);
	}

	@Override
	public void disconnect() {
		mExtendedChannel.disconnect();
	}

	/**
	 * Presence is kept by the transport channel, so both are passed inward.
	 */
	@Override
	public void setPresenceCallback(IChannelProvider.IPresenceCallback callback) {
		mExtendedChannel.setPresenceCallback(callback);
	}

	@Override
	public List<MemberInfo> getMembers() {
		return mExtendedChannel.getMembers();
	}
	
	protected boolean beforeSend(SyncMessage message) {
		// can be overridden
		return true;
	}

	@Override
	public void send(SyncMessage message, ICommandCallback<Boolean> callback) {
		if (beforeSend(message)) {
			mExtendedChannel.send(message, callback);
		} else {
			log("DROP", message);
		}
	}

	protected boolean beforeReceive(SyncMessage message) {
		// can be overridden
		return true;
	}

	@Override
	public void onReceive(SyncMessage message) {
		if (beforeReceive(message)) {
			super.onReceive(message);
		} else {
			log("DROP", message);
		}
	}

	public BaseChannel getBaseChannel() {
		// you might have multiple layers of extensions
		// we dig to the base channel
		if (mExtendedChannel instanceof BaseChannelExtension) {
			// Recurses through stacked wrappers; for the factory's SendDelay, DuplicateCheck,
			// SenderCheck chain it ends at the PubnubChannel.
			return ((BaseChannelExtension)mExtendedChannel).getBaseChannel();
		} else {
			return mExtendedChannel;
		}
	}

	@Override
	public String getChannelID() {
		return mExtendedChannel.getChannelID();
	}
}
