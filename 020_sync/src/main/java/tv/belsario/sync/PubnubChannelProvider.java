/*
 * Implements the channel contract over one PubNub client held in a static field and shared by
 * every instance. The client is built lazily from the channel config on first use by getInstance
 * or by any operation except deregistration. It stays null if the config cannot be read. Each
 * registration or publish wraps the caller's callbacks in PubNub Callback objects, which turn
 * PubNub events into BelsarioError results, channel messages or presence results.
 */
package tv.belsario.sync;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import org.json.JSONObject;

import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.channel.implementations.pubnub.PubnubService;
import tv.belsario.sync.channel.model.PresenceEventResult;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class PubnubChannelProvider implements IChannelProvider {
	private static final String LOG_TAG = PubnubChannelProvider.class
			.getSimpleName();

	/**
	 * Null until init succeeds. Callers that find it null call init again, so a failed init is
	 * retried on the next use.
	 */
	private static Pubnub mPubnub = null;

	public static Pubnub getInstance() {
		if (null == mPubnub)
			init();
		return mPubnub;
	}

	/**
	 * If ConfigManager throws, this logs and returns, leaving mPubnub null so that a later call
	 * can retry.
	 */
	private static void init() {
		ChannelConfig channelCfg = null;
		try {
			channelCfg = ConfigManager.getInstance().getChannelConfig();
		} catch (Exception e) {
			Logger.d(LOG_TAG, "Cannot init because config is not inited!");
			return;
		}
		// In this PubNub constructor the arguments are publish key, subscribe key, secret key
		// (empty here) and SSL on.
		mPubnub = new Pubnub(channelCfg.mPubKey, channelCfg.mSubKey, "", true);
		PubnubService.setOrigin(mPubnub, channelCfg.mOrigin);

		// The device ID becomes this client's UUID, which registerPresenceHandler hands to
		// fromPresenceMessage.
		mPubnub.setUUID(ConfigManager.getInstance().getDeviceID());

		if ("firetv".equals(IDUtils.getMyDeviceType())) {
			// Only this device type gets the 20000 ms subscribe timeout; others keep the library
			// default.
			mPubnub.setSubscribeTimeout(20000);
		}

	}

	@Override
	public void sendMsg(String channel, JSONObject jo,
			final ICommandCallback<Boolean> callback) {
		if (null == mPubnub)
			init();
		// The body is logged before the null channel check, so jo must not be null. A null channel
		// returns without calling the callback.
		Logger.v(LOG_TAG, channel + " " + jo.toString());
		if (null == channel) {
			return;
		}
		mPubnub.publish(channel, jo, new Callback() {
			@Override
			public void successCallback(String channel, Object response) {
				Logger.v(LOG_TAG, "SYNC: send success");
				if (null != callback)
					callback.onSuccess(true);
			}

			@Override
			public void errorCallback(String channel, PubnubError error) {
				// The error may be null, in which case a fixed text is used. Either way the caller
				// gets a GENERIC_ERROR failure.
				String errMsg = (null != error) ? error.getErrorString()
						: "PubNub send failed";
				Logger.v(LOG_TAG, "SYNC: send error response " + errMsg);
				if (null != callback)
					callback.onFailure(BelsarioError.newError(
							"GENERIC_ERROR", errMsg));
			}
		});
	}

	@Override
	public void deregisterChannelHandler(String channel) {
		if (null == mPubnub) {
			return;
		}

		// Drops both the message subscription and the presence subscription for the channel.
		mPubnub.unsubscribe(channel);
		mPubnub.unsubscribePresence(channel);

	}

	@Override
	public void registerPresenceHandler(String channel,
			final IPresenceCallback callback) {
		if (null == mPubnub)
			init();

		try {
			// Events come from the channel's presence channel; this client's own are left out.
			mPubnub.presence(channel, new Callback() {
				@Override
				public void successCallback(String channel, Object msg) {
					PresenceEventResult result = PresenceEventResult
							.fromPresenceMessage(msg, mPubnub.getUUID());
					// fromPresenceMessage may return null, and then the caller's callback is not
					// called.
					if (null != result)
						callback.onPresenceChanged(result);
				}

				@Override
				public void errorCallback(String channel, PubnubError error) {
					Logger.e(LOG_TAG,
							"Pubnub presence error " + error.getErrorString());
				}
			});
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Pubnub presence subscribe failed " + e.getMessage());
		}
	}

	@Override
	public void registerChannelHandler(String channel,
			final IChannelProcessor processor,
			final IChannelStatusCallback callback) {
		if (null == mPubnub)
			init();
		// Checked again after init, because init leaves the client null when the config cannot be
		// read.
		if (null == mPubnub) {
			Logger.e(LOG_TAG, "Pubnub not initialised, cannot subscribe to " + channel);
			callback.onConnectionFailure(BelsarioError.newError(
					"GENERIC_ERROR", "Pubnub not initialised"));
			return;
		}

		// Logs the client's retry and timeout settings before each subscribe.
		Logger.d(LOG_TAG, "-------------------------------------");
		Logger.d(LOG_TAG, "Pubnub Settings");
		Logger.d(LOG_TAG, "-------------------------------------");
		Logger.d(LOG_TAG, "Pubnub subscribe max retries ="
				+ mPubnub.getMaxRetries());
		Logger.d(LOG_TAG, "Pubnub subscribe retry interval ="
		    + mPubnub.getRetryInterval());
		Logger.d(LOG_TAG, "Pubnub subscribe timeout ="
		    + mPubnub.getSubscribeTimeout());
		Logger.d(LOG_TAG, "Pubnub subscribe resumeOnReconnect ="
				+ mPubnub.getResumeOnReconnect());
		Logger.d(LOG_TAG, "-------------------------------------");
		try {
			Logger.i(LOG_TAG, "===== channel = " + channel);
			// onConnectionFailure is invoked only when no client could be made. Subscribe errors
			// are only logged, and reconnects are not reported to the caller.
			mPubnub.subscribe(channel, new Callback() {
				@Override
				public void connectCallback(String channel, Object msg) {
					Logger.d(LOG_TAG, "Pubnub subscribe connected to channel="
							+ channel);
					// Passed straight through; SyncHeaderProcessor uses it to reset its channel
					// and transaction state.
					callback.onConnectionSuccess();
				}

				@Override
				public void disconnectCallback(String channel, Object msg) {
					Logger.d(LOG_TAG, "Pubnub subscribe disconnected");
					callback.onDisconnection(BelsarioError.newError(
							"GENERIC_ERROR",
							"Disconnected from PubNub"));
				}

				@Override
				public void reconnectCallback(String channel, Object msg) {
					Logger.d(LOG_TAG, "Pubnub subscribe reconnected to channel="
							+ channel);
				}

				@Override
				public void successCallback(String channel, Object msg) {
					// Each delivered message goes to the processor unchanged, whatever its type.
					processor.processChannelMsg(msg);
				}

				@Override
				public void errorCallback(String channel, PubnubError error) {
					Logger.e(LOG_TAG,
							"Pubnub subscribe error " + error.getErrorString());
				}
			});
		} catch (Exception e) {
		}
	}
}
