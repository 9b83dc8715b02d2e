/*
 * Wraps sync message bodies in headers for sending and unwraps received messages for a body
 * processor. connect must come first: it registers this object for messages and presence and
 * stores the body processor. The channel, session ID and connected flag that sending needs are set
 * only by the provider's connection-success callback. Outgoing messages carry an increasing
 * transaction ID, and incoming ones are dropped unless their ID exceeds the last seen for that
 * sender and session. Received messages refresh a SenderPresenceMonitor, whose warnings reach the
 * body processor as hello commands and whose state can suppress outgoing status messages.
 */
package tv.belsario.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.sync.channel.model.PresenceEventResult;
import tv.belsario.sync.member.MemberInfo;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SyncHeaderProcessor implements IChannelProvider.IChannelProcessor, SenderPresenceMonitor.WarningCheckListener {

  private static final String LOG_TAG = SyncHeaderProcessor.class.getSimpleName();

  private String mChannel;

  public String mySessionID;
  /**
   * Last transaction ID sent. It starts at -1 so that the first send uses 0, which receivers treat
   * as the start of a session.
   */
  public int myTXID;

  private IChannelProvider mChannelProvider;

  public ISyncBodyProcessor mSyncBodyProcessor;

  // Key is senderID + sessionID
  public HashMap<String, Integer> mSenderTXIDs;

  /**
   * Set true only on connection success and false on disconnect. Sends are dropped while it is
   * false.
   */
  private boolean mIsConnected = false;

  private SenderPresenceMonitor mSenderPresenceMonitor;

  private IChannelProvider.IPresenceCallback mPresenceCallback;

  // Members present on the channel, kept from the provider's presence events
  private List<MemberInfo> mMembers = new CopyOnWriteArrayList<>();

  public SyncHeaderProcessor() {

    mChannel = "";
    myTXID = -1;

    // Each instance gets its own provider object, but the PubNub client behind it is shared.
    mChannelProvider = new PubnubChannelProvider();

    mSenderTXIDs = new HashMap<>();

    mSenderPresenceMonitor = new SenderPresenceMonitor();
  }

  public void connect(final String channel, ISyncBodyProcessor processor,
                      final IChannelProvider.IChannelStatusCallback callback)
  {

    Logger.i(LOG_TAG, "Calling registerChannelHandler");

    mSenderPresenceMonitor.addListener(this);

    // The status callback wraps the caller's. On success it resets the transaction state for this
    // channel before passing success on.
    mChannelProvider.registerChannelHandler(
          channel,
          this,
        new IChannelProvider.IChannelStatusCallback() {
          public void onConnectionSuccess() {
            mChannel = channel;
            myTXID = -1;
            // Clearing the map makes the next message from every sender count as the start of a
            // new sender session.
            mSenderTXIDs.clear();

            mySessionID = ConfigManager.getInstance().getSessionID();
            mIsConnected = true;

            callback.onConnectionSuccess();
          }

          public void onConnectionFailure(BelsarioError error) {
            callback.onConnectionFailure(error);
          }

          public void onDisconnection(BelsarioError err) {
            callback.onDisconnection(err);
          }
        }
                                            );
    mChannelProvider.registerPresenceHandler(channel, new IChannelProvider.IPresenceCallback() {
      public void onPresenceChanged(PresenceEventResult result) {
        // applyTo updates mMembers from the event and returns the result that is passed on to the
        // presence callback.
        PresenceEventResult told = result.applyTo(mMembers);
        if (null != mPresenceCallback) {
          mPresenceCallback.onPresenceChanged(told);
        }
      }
    });
    // Stored after both registrations, so a message arriving before this point is dropped by the
    // null check in processChannelMsg.
    mSyncBodyProcessor = processor;
  }

  public void setPresenceCallback(IChannelProvider.IPresenceCallback presenceCallback) {
    mPresenceCallback = presenceCallback;
  }

  /**
   * Returns a copy of the members present now.
   */
  public List<MemberInfo> getMembers() {
    return new ArrayList<>(mMembers);
  }

  public void disconnect(String channel) {
    Logger.d(LOG_TAG, "Disconnecting SyncHeaderProcessor");

    mIsConnected = false;
    // With the body processor cleared, any message still delivered after this point is ignored.
    mSyncBodyProcessor = null;

    mChannelProvider.deregisterChannelHandler(channel);

    mSenderPresenceMonitor.removeListener(this);
  }

  // ---------------------------------------------------------------
  // Sender
  // ---------------------------------------------------------------

  private void sendMsgWithBody(int txID, String sessionID, JSONObject b,
                               ICommandCallback<Boolean> callback)
  {
    // A send before connection success or after disconnect returns without calling the callback.
    if (!mIsConnected) {
      Logger.w(LOG_TAG, "Attempt to send msg when isConnected id false");
      return;
    }

    JSONObject h = SyncMessages.createHeader(txID, sessionID);
    JSONObject msg = SyncMessages.createMessage(h, b);
    if ((null == h) || (null == msg)) {
      Logger.d(LOG_TAG, "sendMsgWithBody: h=" + h + " b=" + b);
      if (callback != null) {
        callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                                                "Sync message is null"));
      }
      return;
    }

    // Filtering runs after the message is built, and a filtered send also leaves the callback
    // uncalled.
    if (shouldFilterMessage(b)) {
      Logger.d(LOG_TAG, "FILTERING MESSAGE: " + b);
      return;
    }

    Logger.d(LOG_TAG, "sendMsgWithBody: " + msg);
    mChannelProvider.sendMsg(mChannel, msg, callback);
  }

  public void sendMsgWithBody(JSONObject b,
                              ICommandCallback<Boolean> callback)
  {
    // Each call uses the next transaction ID, so the first send after connecting goes out as 0.
    myTXID++;
    sendMsgWithBody(myTXID, mySessionID, b, callback);
  }

  /**
   * Optionally sends the same command again, with the same txid, after 2 seconds
   */
  public void sendMsgWithBody(boolean duplicateCommand, final JSONObject b,
                              final ICommandCallback<Boolean> callback) {
    myTXID++;
    // Captured now so that the duplicate, sent 2 s later on the timer's thread, carries the same
    // txid and session ID even if more sends have run since. A receiver that already got the first
    // copy drops it as a duplicate.
    final int txid = myTXID;
    final String ssid = mySessionID;
    Logger.v(LOG_TAG, " [1] Sending first command" + " txid=" + txid + " sessionId=" + ssid);
    sendMsgWithBody(txid, ssid, b, callback);
    if (duplicateCommand) {
      Timer timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          Logger.v(LOG_TAG, " [2] Sending duplicate command"
                    + " txid=" + txid + " sessionId=" + ssid);
          sendMsgWithBody(txid, ssid, b, callback);
          // Cancelling ends the one-shot timer's thread after its only task.
          timer.cancel();
        }
      }, 2000);
    }
  }

  // ---------------------------------------------------------------
  // Receiver
  // ---------------------------------------------------------------

  // IChannelProcessor

  public void processChannelMsg(Object msg) {

    if (mSyncBodyProcessor == null) {
      Logger.w(LOG_TAG, "Attempt to process msg with sync body processor is null!");
      return;
    }

    try {
      if (msg instanceof JSONObject) {

        JSONObject jo = (JSONObject) msg;

        if (!SyncMessages.isValid(jo)) {
          Logger.i(LOG_TAG, "Ignoring invalid message");
          return;
        }

        String senderID = SyncMessages.getSenderID(jo);
        String sessionID = SyncMessages.getSessionID(jo);

        // The channel hands this device's own messages back to it: they come from no sender.
        if (senderID.equals(ConfigManager.getInstance().getDeviceID())) {
          return;
        }

        // key must be unique for senderID - sessionID pair
        String key = senderID + sessionID;

        // Done before the duplicate check, so even a dropped duplicate counts as the sender being
        // present.
        mSenderPresenceMonitor.updateSender(senderID);

        // The first message of a sender session is flagged in its body as "NEW_ID_SS": true.
        boolean isNewSenderSession = !mSenderTXIDs.containsKey(key);

        int txID = SyncMessages.getTXID(jo);
        // A txID of 0 is always accepted and resets the stored value. Example: after 0, a txID of
        // 3 is accepted and stored, and then a repeat of 3 or an older 2 is dropped. A first
        // message with a non-zero ID is accepted as well.
        if (txID == 0) {
          mSenderTXIDs.put(key, 0);
        } else {
          // handle duplicate
          if (mSenderTXIDs.containsKey(key) &&
              (txID <= mSenderTXIDs.get(key))) {
            Logger.d(LOG_TAG, "Received duplicate message from sender=" + senderID +
                "| Expected TXID > " + mSenderTXIDs.get(key) +
                " | Received TXID " + txID);
            return;
          }
          mSenderTXIDs.put(key, txID);
        }

        JSONObject b = SyncMessages.getBody(jo);
        if (null == b) {
          return;
        }

        if (isNewSenderSession) {
          // The flag is written into the body object itself before it is handed to the body
          // processor.
          b.put("NEW_ID_SS", true);
        }

        mSyncBodyProcessor.processMessageBody(b);

      } else if (msg instanceof String) {
        String js = (String) msg;
        Logger.i(LOG_TAG, "Received str msg : " + js);
      } else if (msg instanceof JSONArray) {
        JSONArray jarr = (JSONArray) msg;
        Logger.i(LOG_TAG, "Received json array msg : " + jarr.toString());
      }

    } catch (Exception e) {
      // Any exception, including one thrown by the body processor, is caught here and only
      // printed, so later messages are still processed.
      e.printStackTrace();
    }

  }

  private boolean shouldFilterMessage(JSONObject body) {
    if (null == body) {
      return false;
    }

    String cmd = SyncMessages.getCmdName(body);
    JSONObject vstatus = body.optJSONObject("vstatus");
    String playbackStatus = (null != vstatus) ? vstatus.optString("st") : "UNKNOWN";

    // A status body whose vstatus.st is anything other than the three end states is filtered when
    // no sender has been heard for 60 s. A body without vstatus gets "UNKNOWN" and can be filtered
    // too. Sender presence is checked last, so its warnings run only for such bodies.
    return "status".equals(cmd) &&
        !playbackStatus.equals("INTERRUPTED") &&
        !playbackStatus.equals("FAILED") &&
        !playbackStatus.equals("FINISHED") &&
        !mSenderPresenceMonitor.areSendersPresent();
  }

  //warning  check implementation
  @Override
  public void onWarningCheck() {
    // Turns each monitor warning into a hello command carrying this device's ID and feeds it to
    // the body processor, just as a received body would be.
    JSONObject b =  SyncMessages.createBodyWithCmd("video","hello","int",ConfigManager.getInstance().getDeviceID());
    mSyncBodyProcessor.processMessageBody(b);
  }
}
