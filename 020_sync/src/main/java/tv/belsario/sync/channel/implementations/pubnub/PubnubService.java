/*
 * Holds one PubNub client for the process and maps channel IDs to the PubnubChannel objects
 * subscribed through it. subscribe registers a channel and opens both a message and a presence
 * subscription. Incoming JSON is decoded by the codec the factory picks and handed to the
 * registered channel's onReceive, while presence events go to its onPresenceChanged. send encodes
 * with the V1 codec and publishes, reporting to an optional callback, and disconnect drops the
 * channel and ends both subscriptions.
 */
package tv.belsario.sync.channel.implementations.pubnub;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.model.PresenceEventResult;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.codec.ISyncMessageCodec;
import tv.belsario.sync.message.codec.SyncCodecFactory;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;
import tv.belsario.utils.BelsarioError;

public class PubnubService {

	private static final String LOG_TAG = "PubnubService";

	/**
	 * volatile so that the double-checked lock in getInstance hands a fully built instance to
	 * other threads.
	 */
	private static volatile PubnubService instance;
	private Pubnub mPubnubClient;
	private HashMap<String, PubnubChannel> mChannels = new HashMap<>();

	private static Object lock = new Object();

	/**
	 * The first check skips the lock once the instance is built; the second, under the lock, keeps
	 * two threads racing on first use from each building a service.
	 */
	public static PubnubService getInstance() {
		if (instance == null) {
			synchronized(lock) {
				if (instance == null) {
					instance = new PubnubService();
				}
			}
		}
		return instance;
	}

	/**
	 * Reads the channel config and builds the client; if the config manager throws, it logs a
	 * warning and returns before connect, so no client is created.
	 */
	public PubnubService() {

		ChannelConfig config;

		try {
			config = ConfigManager.getInstance().getChannelConfig();
		} catch (Exception e) {
			Logger.w(LOG_TAG, "Cannot init because config is not inited!");
			return;
		}

		// Order matters: connect creates the client that setOrigin then changes.
		connect(config.mPubKey, config.mSubKey, config.mEncryptionKey);
		setOrigin(mPubnubClient, config.mOrigin);

	}

	public void connect(String publisherKey, String subscriberKey, String encryptionKey) {

		mPubnubClient = new Pubnub(publisherKey, subscriberKey, "", encryptionKey, true);
		// The device ID becomes the client's UUID, which the presence handler compares against to
		// leave out this client's own events.
		mPubnubClient.setUUID(IDUtils.getMyDeviceID());

		if ("firetv".equals(IDUtils.getMyDeviceType())) {
			mPubnubClient.setSubscribeTimeout(20000); // Set socket timeout to 20 seconds for fireTV alone
		}
	}

	/**
	 * Points the client at another PubNub host, such as "pubsub.pubnub.com" or "127.0.0.1:8443".
	 * The 3.x client builds its URL as origin + "." + domain, so the host is split at its first
	 * dot (a name without a dot only replaces the origin), and cache busting, which appends "-N"
	 * to the origin, is turned off. With a null origin the client keeps its own host.
	 */
	public static void setOrigin(Pubnub client, String origin) {
		if (null == origin) {
			return;
		}
		int dot = origin.indexOf('.');
		client.setOrigin(dot < 0 ? origin : origin.substring(0, dot));
		if (dot >= 0) {
			client.setDomain(origin.substring(dot + 1));
		}
		client.setCacheBusting(false);
	}

	/**
	 * Hide the local channel abstraction from the transport
	 * layer and call subscribe on the PubNub layer.
	 *
	 * @param channel	base channel
	 * @param callback	handle connected/disconnected callbacks on success.
     */
	public void subscribe(final PubnubChannel channel, final IChannelProvider.IChannelStatusCallback callback) {

		Logger.d(LOG_TAG, "\n-------------------------------------");
		Logger.d(LOG_TAG, "Subscribing to Pubnub");
		Logger.d(LOG_TAG, "-------------------------------------");
		Logger.d(LOG_TAG, "Pubnub subscribe channel           = " + channel.getChannelID());
		Logger.d(LOG_TAG, "Pubnub subscribe max retries       = " + mPubnubClient.getMaxRetries());
		Logger.d(LOG_TAG, "Pubnub subscribe retry interval    = " + mPubnubClient.getRetryInterval());
		Logger.d(LOG_TAG, "Pubnub subscribe timeout           = " + mPubnubClient.getSubscribeTimeout());
		Logger.d(LOG_TAG, "Pubnub subscribe resumeOnReconnect = " + mPubnubClient.getResumeOnReconnect());
		Logger.d(LOG_TAG, "-------------------------------------");

		// Registered before subscribing, so a message arriving right after the subscribe call
		// already finds its channel in processMessage; a second channel with the same ID replaces
		// the first.
		mChannels.put(channel.getChannelID(), channel);

		try {
			// Connection events go straight to the caller's status callback and messages go
			// through processMessage; reconnects and errors are only logged.
			mPubnubClient.subscribe(channel.getChannelID(), new Callback() {
				@Override
				public void connectCallback(String channel, Object message) {
					Logger.d(LOG_TAG, "Pubnub subscribe connected to channel=" + channel);

					// The callback is called without a null check, so connect needs a non-null
					// status callback.
					callback.onConnectionSuccess();

				}

				@Override
				public void disconnectCallback(String channel, Object message) {
					Logger.d(LOG_TAG, "Pubnub subscribe disconnected");
					callback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "Disconnected from PubNub"));
				}

				@Override
				public void reconnectCallback(String channel, Object message) {
					Logger.d(LOG_TAG, "Pubnub subscribe reconnected to channel=" + channel);
				}

				public void successCallback(String channel, Object message) {
					processMessage(channel, message);
				}

				public void errorCallback(String channel, PubnubError error) {
					Logger.e(LOG_TAG, "Pubnub subscribe error " + error.getErrorString());
				}
			});
		} catch (PubnubException e) {
			// A subscribe failure is only logged; the caller's callback is not told, and the
			// presence subscription below is still attempted.
			Logger.e(LOG_TAG, e.getLocalizedMessage());
		}

		try {
			// Presence events of the channel go to the channel with the same ID, which keeps its
			// members; this client's own events are left out.
			mPubnubClient.presence(channel.getChannelID(), new Callback() {
				@Override
				public void successCallback(String presenceChannel, Object message) {
					// The channel is looked up again when the event arrives, so events after
					// disconnect removed it are dropped, and a null result is skipped too.
					PresenceEventResult result = PresenceEventResult.fromPresenceMessage(message, mPubnubClient.getUUID());
					PubnubChannel pubnubChannel = mChannels.get(channel.getChannelID());
					if (null != result && null != pubnubChannel) {
						pubnubChannel.onPresenceChanged(result);
					}
				}

				@Override
				public void errorCallback(String presenceChannel, PubnubError error) {
					Logger.e(LOG_TAG, "Pubnub presence error " + error.getErrorString());
				}
			});
		} catch (PubnubException e) {
			Logger.e(LOG_TAG, e.getLocalizedMessage());
		}

	}

	/**
	 * Unsubscribe network
	 */
	public void disconnect(PubnubChannel channel) {
		// Removing first means messages still in flight for this ID reach processMessage's
		// unexpected-channel branch instead of the channel.
		mChannels.remove(channel.getChannelID());
		mPubnubClient.unsubscribe(channel.getChannelID());
		// Presence has its own subscription, so it is ended separately.
		mPubnubClient.unsubscribePresence(channel.getChannelID());
		Logger.i(LOG_TAG, String.format("*** Unsubscribing to channel: %s *** %s", channel.getChannelID(), this.toString()));
	}
	
	/**
	 * Publish a sync message onto a channel as a JSON object.
	 * @param message		The sync message
	 * @param channel		The channel to send message into
     * @param callback		callback that notifies success/failure only.
     */
	public void send(SyncMessage message, PubnubChannel channel, final ICommandCallback<Boolean> callback) {
		try {
			// Always encodes with the V1 codec, whichever codec decodes received messages.
			JSONObject msg = SyncMessageCodecV1.getInstance().encode(message);

			Logger.v(LOG_TAG, "Send: " + msg.toString());

			// Publishing is asynchronous: send returns at once, and the callback, which may be
			// null, hears of success or failure later.
			mPubnubClient.publish(channel.getChannelID(), msg, new Callback() {
				@Override
				public void successCallback(String channel, Object response) {
					Logger.v(LOG_TAG, "SYNC: send success");
					if (null != callback) {
						callback.onSuccess(true);
					}
				}

				@Override
				public void errorCallback(String channel, PubnubError error) {
					String errorString = null != error ? error.getErrorString() : "Unknown error";
					Logger.v(LOG_TAG, "SYNC: send error response " + error);
					if (null != callback) {
						callback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorString));
					}
				}
			});
		} catch (JSONException e) {
			// An encoding failure is only logged, and the callback is not called in that case.
			Logger.e(LOG_TAG, "Sending error: " + e.getMessage());
		}
	}

	private void processMessage(String channel, Object message) {
		
		if (message instanceof JSONObject) {
			
			// The codec is picked for each message from its own JSON.
			ISyncMessageCodec codec = SyncCodecFactory.getCodec((JSONObject) message);
			SyncMessage syncMessage = null;

			try {
				// A decode exception is caught and logged, leaving syncMessage null, so the
				// parse-failure warning below is logged as well.
				syncMessage = codec.decode((JSONObject) message);
			} catch (Exception e) {
				Logger.w(LOG_TAG, String.format("Error decoding message on channel = %s\nError = %s\nMessage = %s", channel, e.getMessage(), message));
			}

			if (null != syncMessage) {

				// The PubNub channel name is the map key, the same ID used in subscribe.
				PubnubChannel pubnubChannel = mChannels.get(channel);

				if (null != pubnubChannel) {
					// From here the message rises through the channel's receivers, including any
					// wrappers stacked on it.
					pubnubChannel.onReceive(syncMessage);
				} else {
					Logger.w(LOG_TAG, String.format("Message for unexpected channel: %s, %s", channel, message.toString()));
				}

			} else {
				Logger.w(LOG_TAG, String.format("Command to %s failed to parse? %s", channel, (null != message ? message : "NULL")));
			}

		} else {
			Logger.w(LOG_TAG, String.format("Pubnub threw a message that didn't resolve to a JSONObject. %s", (null != message ? message : "NULL")));
		}
	}

	@Override
	public String toString() {

		// Builds a numbered table of subscribed channel IDs, each cut to 20 characters, for the
		// disconnect log line; rows follow the HashMap's order.
		StringBuilder str = new StringBuilder();
		str.append("\n-------------------------------\n");
		str.append(String.format("Pubnub Service: #channels=%d\n", mChannels.size()));
		str.append("-------------------------------\n");
		str.append(String.format("%-2s  %-20s\n", "##", "CHANNEL#"));

		int channelCount = 1;

		for (String channel : mChannels.keySet()) {
			str.append(String.format("%-2d %-20s\n", channelCount++, StringUtils.subString(channel, 20)));
		}

		return str.toString();
	}

}
