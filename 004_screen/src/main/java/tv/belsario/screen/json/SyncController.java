/*
 * Connects the screen to a sync channel and relays traffic between that channel and the
 * ScreenController. init picks a channel id in one of two ways: from an enriched cloud channel
 * config when it yields a non-empty id, or else from getChannelIDWithMD5Hash over the app id, the
 * device type, and either the IP addresses or the SSDP device UUID. connectChannel then opens a
 * SyncHeaderProcessor and moves a session state through 1, 2 and 3, telling listeners of each
 * change. Incoming bodies come back through processMessageBody: video commands pass the power
 * rules and go to the controller, and other namespaces are handed on as messages. Outgoing hello,
 * olleh, status, event and namespaced messages are built with SyncMessages and MessageJsonUtil and
 * sent through the same processor, while lifecycle calls decide whether to send olleh, tear down
 * or re-run init.
 */
package tv.belsario.screen.json;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.SenderInfo;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.session.SessionStateListener;
import tv.belsario.screen.constants.ScreenMetrics;
import tv.belsario.screen.controller.PowerRuleActions;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.ssdp.SsdpIdManager;
import tv.belsario.screen.ssdp.SsdpServiceInstance;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.ISyncBodyProcessor;
import tv.belsario.sync.SyncHeaderProcessor;
import tv.belsario.sync.SyncMessages;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.channel.model.PresenceEventResult;
import tv.belsario.sync.member.MemberInfo;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * SyncController
 *
 *
 * Responsible for figuring out connection params, connecting
 * the sync channel, and handling incoming messages
 *
 * Receives commands from the remote and dispatches them
 * to the ScreenController
 *
 */
public class SyncController implements ISyncBodyProcessor {

    /**
     * Log tag for everything here except the power-rule logs, which use POWER_TAG.
     */
    private static final String TAG = "VZBSDK_" + SyncController.class.getSimpleName();

    /**
     * Feature flag read with a default of true. Besides gating the background disconnect,
     * applyPowerRules reuses it to decide whether a non-hello command also resets the screen
     * saver.
     */
    private static final String KEY_DISCONNECT_ON_BACKGROUND =
            "syncModule.shouldDisconnectOnBackground";
    /**
     * When true (the default), backgrounding only sends olleh and keeps the channel open; when
     * false, backgrounding calls cleanup and drops the channel.
     */
    private static final String KEY_DISCONNECT_ON_BACKGROUND_JUST_OLLEH =
            "syncModule.shouldDisconnectOnBackgroundWithJustOlleh";
    /**
     * Defaults to true; when set, onAppInForeground re-runs init.
     */
    private static final String KEY_RECONNECT_ON_FOREGROUND =
            "syncModule.shouldReconnectOnForeground";
    /**
     * Defaults to true, so hello upd messages are dropped in sendMessageBody while the app is in
     * the background unless config turns this off.
     */
    private static final String KEY_FILTER_HELLO_UPDATE_ON_BACKGROUND =
            "syncModule.shouldFilterHelloUpdateOnBackground";
    /**
     * Defaults to false, so hello upd messages are sent in the foreground unless config turns
     * filtering on.
     */
    private static final String KEY_FILTER_HELLO_UPDATE_ON_FOREGROUND =
            "syncModule.shouldFilterHelloUpdateOnForeground";

    /**
     * Fixed at construction; chooses in connectFromConfig between an external:internal IP
     * rendezvous string and the SSDP device UUID as input to the channel id.
     */
    private boolean useDeviceIp = false;

    /**
     * Set by handleCommand for every video command that has a name; when filterStatusWithoutRemote
     * is true, sendStatus sends nothing while this is false.
     */
    public boolean remoteSeen = false;
    // Captures transient state just for remote info tracking. This is not reset on a reconnect to Cloud
    private boolean remoteInfoPending = true;

    /**
     * These flags change together with sessionState in the connect callbacks and cleanup;
     * connected gates sendStatus, sendHello and sendOlleh.
     */
    boolean connecting = false;
    boolean connected = false;
    /**
     * Only ever set to true (in onAppInBackground); until then onAppInForeground does nothing.
     */
    private boolean backgrounded = false;
    /**
     * Static, so the status filter applies to every instance at once.
     */
    public static boolean filterStatusWithoutRemote = true;

    // Channel currently in use
    private String channelId;

    /**
     * Set from the GUID of each start_video command; isActiveVideo compares against it ignoring
     * case.
     */
    public String activeVideoGuid = null;

    // 1 = not connected, 2 = connecting, 3 = connected
    private int sessionState;
    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners from inside
     * onSessionStateChanged without breaking the loop; adding the same listener twice keeps one
     * entry.
     */
    private CopyOnWriteArraySet<SessionStateListener> sessionStateListeners = new CopyOnWriteArraySet<>();

    private ScreenController playbackController;
    private AppStateMonitor appStateMonitor;

    private static final String POWER_TAG = "SyncController-PowerAndScreenSaver";

    /**
     * Starts at 0, so the first counted message has a time lapse far above the threshold and
     * always triggers power rule 1.
     */
    private long lastMessageTime = 0;
    /**
     * 12 * 1000 = 12000 ms of silence before a new message counts as a returning sender.
     */
    private long idleThresholdMillis = 12 * 1000; // 12 sec

    /**
     * A new processor is created on each connectChannel; cleanup sets it back to null.
     */
    SyncHeaderProcessor syncProcessor;

    public VideoStatus videoStatus;

    /**
     * Read each time a presence event arrives, so setPresenceCallback takes effect without
     * reconnecting.
     */
    protected IChannelProvider.IPresenceCallback presenceCallback;

    public SyncController(boolean useDeviceIp) {
        // Production wiring uses the ScreenController and AppStateMonitor singletons.
        this(useDeviceIp, ScreenController.getInstance(), AppStateMonitor.getInstance());
    }

    @VisibleForTesting
    SyncController(boolean useDeviceIp, ScreenController controller, AppStateMonitor appSateMonitor) {

        // Injection point for tests; also fixes the starting state as disconnected (sessionState
        // 1) with no processor.
        this.appStateMonitor = appSateMonitor;
        playbackController = controller;

        syncProcessor = null;
        connecting = false;
        connected = false;
        sessionState = 1;
        this.useDeviceIp = useDeviceIp;
    }

    /**
     * Starts an asynchronous connect. It does nothing unless config is in active mode, and does
     * nothing while a connect is in progress or already up. Otherwise it clears any previous
     * processor before choosing a channel.
     */
    public void init() {
        Logger.d(TAG, "In Sync init");

        if (!ConfigManager.getInstance().isActiveMode()) {
            Logger.w(TAG, "CONFIG not initialized");
            return;
        }

        // Guards against opening a second processor; this is also why a foreground re-init does
        // nothing when backgrounding only sent olleh and left the channel connected.
        if (connecting || connected) {
            Logger.w(TAG, "IGNORING duplicate init");
            return;
        }

        // Cleanup whatever is inited
        cleanup();


        // With no cloud channel config it goes straight to the SDK-config path; with one it still
        // waits for the SSDP device so the config can be enriched with device fields.
        SyncChannelConfig config = ConfigManager.getInstance().getSyncChannelConfig();

        if (config != null) {
            SsdpIdManager.getInstance().getDeviceAsync(new SsdpIdManager.DeviceAvailableListener() {
                @Override
                public void onDeviceAvailable(@NonNull SsdpServiceInstance ssdpServiceInstance) {
                    Logger.d(TAG,"To connect based on config, shortUSN = "
                            + ((ssdpServiceInstance != null) ? ssdpServiceInstance.getUuid() : " service instance is null "));
                    // An empty or null enriched channel id falls back to connectFromConfig, which
                    // then builds an id from the app id and device type.
                    String channelID = enrichChannelConfig(config, ssdpServiceInstance).getChannelId();
                    if (!TextUtils.isEmpty(channelID)) {
                        Logger.i(TAG, String.format("Using CLOUD CONFIG \nchannel    = %s\n", channelID));
                        connectChannel(channelID);
                    } else {
                        connectFromConfig();
                    }
                }
            });
        } else {
            connectFromConfig();
        }
    }

    /**
     * Derives the channel id from SDK config. With useDeviceIp it hashes the app id, device type
     * and an IP rendezvous string synchronously; otherwise it waits for the SSDP device and uses
     * its UUID.
     */
    private void connectFromConfig() {
        final String appID = ConfigManager.getInstance().getAppID();
        final String deviceType = ConfigManager.getInstance().getDeviceType().toString();
        if (this.useDeviceIp) {
            String ip = null;
            try {
                // If the external IP lookup throws, the attempt ends here and the controller hears
                // onSyncDisconnected; sessionState is left as it was and listeners are not
                // notified.
                ip = ConfigManager.getInstance().getExternalIPV4Address();
            } catch (Exception e) {
                Logger.e(TAG, "External IP address fetch failed!");
                this.connected = false;
                this.playbackController.onSyncDisconnected();
                return;
            }
            String extIP = ip;
            String intIP = ConfigManager.getInstance().getInternalIPV4Address();
            // The rendezvous has the form "external:internal", so two screens share a channel id
            // only when both addresses and the app id and device type match.
            String location = extIP + ":" + intIP;

            String channelID = ConfigManager.getInstance().getChannelIDWithMD5Hash(appID, deviceType, location);

            Logger.i(TAG, String.format("Using SDK CONFIG with Device IP\nappId      = %s\ndeviceType = %s\nrendezvous = %s\nchannel    = %s\n", appID, deviceType, location, channelID));

            connectChannel(channelID);
        } else {
            // Same channel id scheme, with the SSDP device UUID in place of the IP pair;
            // connectChannel runs from the device callback.
            SsdpIdManager.getInstance().getDeviceAsync(new SsdpIdManager.DeviceAvailableListener() {
                @Override
                public void onDeviceAvailable(@NonNull SsdpServiceInstance ssdpServiceInstance) {
                    Logger.d(TAG,"To connect based on init options shortUSN = " + ssdpServiceInstance.getUuid());
                    String channelID = ConfigManager.getInstance().getChannelIDWithMD5Hash(appID, deviceType,
                            ssdpServiceInstance.getUuid());

                    Logger.i(TAG, String.format("Using SDK CONFIG with Device ID\nappId      = %s\ndeviceType = %s\ndeviceId   = %s\nchannel    = %s\n", appID, deviceType, ssdpServiceInstance.getUuid(), channelID));

                    connectChannel(channelID);
                }
            });
        }

    }

    /**
     * Hands the factory a provider that fills a map of device facts at call time. If any
     * ConfigManager call throws, the keys put before it remain and the rest are missing; for
     * example, a failing external IP lookup leaves every key except ext_ip.
     */
    private SyncChannelConfig enrichChannelConfig(SyncChannelConfig config, SsdpServiceInstance ssdpServiceInstance) {
        SyncChannelConfigFactory channelConfigFactory = new SyncChannelConfigFactory();

        return channelConfigFactory.getEnrichedSyncChannelConfig(config, new SyncChannelConfigFactory.ChannelConfigDataProvider() {
            @NonNull
            @Override
            public HashMap<String, String> getData() {
                HashMap<String, String> data = new HashMap<>();
                try {
                    data.put("int_ip", ConfigManager.getInstance().getInternalIPV4Address());
                    // Without an SSDP instance, the serial_number, friendly_name and device_id
                    // keys are left out.
                    if (ssdpServiceInstance != null) {
                        data.put("serial_number", ssdpServiceInstance.serialNumber);
                        data.put("friendly_name", ssdpServiceInstance.friendlyName);
                        data.put("device_id", ssdpServiceInstance.getUuid());
                    }
                    data.put("app_id", ConfigManager.getInstance().getAppID());
                    data.put("device_type", ConfigManager.getInstance().getDeviceType());
                    data.put("ext_ip", ConfigManager.getInstance().getExternalIPV4Address());

                } catch (Exception e) {
                    Logger.e(TAG, "Exception in providing channel config data " + e.getMessage());
                }

                return data;
            }
        });
    }

    private void connectChannel(String channelId) {
        // Starts a session on the given channel. The state goes to 2 and listeners hear it before
        // connect is called, so a listener always sees 2 before the callback's 3 or 1.
        this.channelId = channelId;

        // Create the header processor
        this.syncProcessor = new SyncHeaderProcessor();

        this.connecting = true;
        this.sessionState = 2;
        for (SessionStateListener listener : sessionStateListeners) {
            listener.onSessionStateChanged(this.sessionState);
        }

        // Passing this as the body processor routes every incoming message body to
        // processMessageBody.
        syncProcessor.connect(this.channelId, SyncController.this, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                Logger.d(TAG, "SyncController connection Success");
                // connected must be true before sendHello below, because sendHello returns early
                // when it is false.
                SyncController.this.connected = true;
                SyncController.this.connecting = false;
                SyncController.this.sessionState = 3;
                for (SessionStateListener listener : sessionStateListeners) {
                    listener.onSessionStateChanged(sessionState);
                }
                SyncController.this.playbackController.onSyncConnected();

                // The upd hello announces this screen on the new channel; it goes through
                // sendMessageBody, so the background filter can still drop it.
                sendHello("upd");
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.v(TAG, "SyncController connection failure!");

                // Failure to connect and a later disconnection are handled the same way: state 1,
                // listeners notified, controller told onSyncDisconnected.
                SyncController.this.connected = false;
                SyncController.this.connecting = false;
                SyncController.this.sessionState = 1;
                for (SessionStateListener listener : sessionStateListeners) {
                    listener.onSessionStateChanged(sessionState);
                }
                playbackController.onSyncDisconnected();
            }

            @Override
            public void onDisconnection(BelsarioError belsarioError) {
                Logger.v(TAG, "SyncController connection failure!");

                SyncController.this.connected = false;
                SyncController.this.connecting = false;
                SyncController.this.sessionState = 1;
                for (SessionStateListener listener : sessionStateListeners) {
                    listener.onSessionStateChanged(sessionState);
                }

                playbackController.onSyncDisconnected();
            }
        });

        // Forward presence changes to the registered presence callback
        this.syncProcessor.setPresenceCallback(new IChannelProvider.IPresenceCallback() {
            @Override
            public void onPresenceChanged(PresenceEventResult resultData) {
                // Wraps the forwarding in a fixed callback so a presenceCallback set before or
                // after connecting is honoured without touching the processor.
                Logger.d(TAG, "onJoin memberInfo = " + resultData.getMember() + " presenceCallback = " + presenceCallback);

                if (presenceCallback != null) {
                    presenceCallback.onPresenceChanged(resultData);
                }
            }

        });
    }

    /**
     * Tears down the current session. olleh is sent while connected and the processor still exist,
     * because sendOlleh needs both. The flags and sessionState are reset without notifying the
     * session listeners.
     */
    public void cleanup() {
        Logger.d(TAG, "In Sync cleanup");

        if (null != this.syncProcessor) {
            if (this.connected) {
                sendOlleh();
            }

            // disconnect uses channelId, so the id is cleared only afterwards.
            this.syncProcessor.disconnect(channelId);
            this.syncProcessor = null;
            this.channelId = null;
        }

        this.connected = false;
        this.connecting = false;
        this.sessionState = 1;
    }

    public void onAppInBackground() {
        Logger.d(TAG, "In onAppInBackground");
        // Recorded so that a later onAppInForeground is allowed to re-init.
        backgrounded = true;

        // resetting remoteInfoPending flag
        remoteInfoPending = true;

        // With both flags at their defaults, backgrounding only sends olleh; a full cleanup
        // happens only when the just-olleh flag is turned off.
        if (ConfigManager.getInstance().isActiveMode() &&
                ConfigManager.getInstance().getFeatureBooleanConfig(KEY_DISCONNECT_ON_BACKGROUND, true)) {

            if (ConfigManager.getInstance().getFeatureBooleanConfig(KEY_DISCONNECT_ON_BACKGROUND_JUST_OLLEH, true)) {
                if (this.syncProcessor != null && this.connected) {
                    sendOlleh();
                    Logger.i(TAG, "JUST SENDING OLLEH onAppInBackground");
                }
            } else {
                Logger.i(TAG, "DISCONNECTING onAppInBackground");
                cleanup();
            }
        }
    }

    public void onAppInForeground() {
        Logger.d(TAG, "In onAppInForeground");

        // A foreground event before any background event, such as at start-up, must not trigger a
        // second init.
        if (!backgrounded) {
            Logger.v(TAG, "IGNORING onAppInForeground because not backgrounded once yet");
            return;
        }

        if (ConfigManager.getInstance().isActiveMode() &&
                ConfigManager.getInstance().getFeatureBooleanConfig(KEY_RECONNECT_ON_FOREGROUND, true)) {
            Logger.i(TAG, "REINITING onAppInForeground");
            // init's duplicate guard means this reconnects only if the background step actually
            // disconnected or the channel dropped.
            this.init();
        }
    }

    // -------------------------------------------------------------
    // ISyncBodyProcessor implementation
    // -------------------------------------------------------------

    @Override
    public void processMessageBody(JSONObject body) {
        // Entry point for every body the processor receives. The namespace decides the route, and
        // a body without one is dropped.
        String ns = SyncMessages.getCmdNS(body);

        if (ns == null) {
            Logger.w(TAG, "NS should not be null!");
            return;
        }

        // The match ignores case, so "VIDEO" is also treated as a video command.
        if (ns.equalsIgnoreCase("video")) {
            this.handleCommand(body);
        } else {
            // Every non-video namespace, including "channel", goes to handleNamespaceMessage.
            handleNamespaceMessage(body, ns);
            Logger.w(TAG, "Shouldn't be here - unknown NS type " + ns);
        }
    }

    /**
     * Returns false until some start_video has set a GUID.
     */
    public boolean isActiveVideo(String guid) {
        if (this.activeVideoGuid != null) {
            return guid.equalsIgnoreCase(this.activeVideoGuid);
        } else {
            return false;
        }
    }

    /**
     * Processes a command in the video namespace, applies the power rules
     * and dispatches the command to the controller
     *
     * @param body
     */
    @VisibleForTesting
    void handleCommand(JSONObject body) {
        // Order per command: track remote info, mark remoteSeen, apply the power rules, then run
        // the first matching command branch. Names that match no branch still count for the power
        // rules and remoteSeen.
        String cmd = SyncMessages.getCmdName(body);

        if (cmd == null) {
            return;
        }

        // remote info processing at each connect
        if (this.remoteInfoPending) {
            org.json.JSONObject remoteInfo = body.optJSONObject("remoteinfo");
            if (remoteInfo != null) {
                Logger.d(TAG, "Received REMOTE INFO " + remoteInfo);

                if (ScreenMetrics.trackScreenRemoteConnected(remoteInfo)) {
                    this.remoteInfoPending = false;
                }
            }
        }

        this.remoteSeen = true;
        // Runs for hello and unknown commands too, before the command is dispatched.
        applyPowerRules(body);

        if (cmd.equalsIgnoreCase("hello")) {
            Logger.d(TAG, "Received HELLO command");

            // A hello with no type is dropped before the start_video check.
            String type = SyncMessages.getCmdType(body);
            if (type == null) {
                return;
            }

            // Only int and req hellos get a reply: int gets a req and req gets a rsp. Other types
            // fall through branches that cannot match "hello", so nothing is sent.
            if (type.equalsIgnoreCase("int")) {
                sendHello("req");
                return;
            }

            if (type.equalsIgnoreCase("req")) {
                sendHello("rsp");
                return;
            }
        }

        if (cmd.equalsIgnoreCase("start_video")) {
            Logger.d(TAG, "Received START VIDEO command: " + body.toString());

            VideoInfo videoInfo = MessageJsonUtil.parseVideoInfo(body);
            // Defaults to 0. A null param, "NONE" or a non-numeric param such as "abc" starts from
            // 0, while "30" yields 30.
            int startPosition = 0;

            String param = SyncMessages.getCmdParam(body);
            if (param != null && !param.equalsIgnoreCase("NONE")) {
                try {
                    startPosition = Integer.valueOf(param);
                } catch (Exception e) {
                    Logger.w(TAG, "Error reading start_video position. " + e.getMessage());
                }
            }

            Logger.d(TAG, "Start position = " + startPosition);

            // Recorded before playback starts, so isActiveVideo is already true during startVideo.
            this.activeVideoGuid = videoInfo.getGUID();
            this.playbackController.startVideo(videoInfo, startPosition);
            return;
        }

        // Video commands

        if (cmd.equalsIgnoreCase("stop")) {
            Logger.d(TAG, "Received STOP command");
            String param = SyncMessages.getCmdParam(body);
            // The reason code is mapped from the param string by BelsarioStatusCodes.
            int reason = BelsarioStatusCodes.fromString(param);
            this.playbackController.stopVideo(reason);
            return;
        }

        if (cmd.equalsIgnoreCase("play")) {
            Logger.d(TAG, "Received PLAY command");
            this.playbackController.resumePlayback();
            return;
        }

        if (cmd.equalsIgnoreCase("pause")) {
            Logger.d(TAG, "Received PAUSE command");
            this.playbackController.pausePlayback();
            return;
        }

        if (cmd.equalsIgnoreCase("seek")) {
            Logger.d(TAG, "Received SEEK command");
            String param = SyncMessages.getCmdParam(body);

            // A null or "NONE" param skips the seek. The remaining branches cannot match "seek",
            // so nothing happens for it.
            if (param != null && !param.equalsIgnoreCase("NONE")) {
                int seekPos;
                try {
                    seekPos = Integer.valueOf(param);
                } catch (NumberFormatException e) {
                    Logger.w(TAG, "Error reading seek position. " + e.getMessage());
                    // A non-numeric position drops the command with only a warning; no seek is
                    // made.
                    return;
                }
                Logger.d(TAG, "Seek position = " + seekPos);

                this.playbackController.seekTo(seekPos);
                return;
            }
        }

        if (cmd.equalsIgnoreCase("status")) {
            Logger.d(TAG, "Received STATUS command");
            // Answered with the status the last update stored, so the player is not read off the
            // UI thread. Without a selected video nothing is sent.
            VideoStatus currentStatus = this.playbackController.videoSession.getVideoStatus();
            if (currentStatus != null) {
                // sendStatus still applies its own remote and connection checks, so a reply can be
                // dropped there.
                sendStatus(this.playbackController.videoSession.getVideoInfo(), currentStatus, null,
                        new ICommandCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                // do nothing
                            }

                            @Override
                            public void onFailure(BelsarioError belsarioError) {
                                Logger.d(TAG, "Could not send STATUS msg");
                            }
                        });
            }
            return;
        }

        // Volume commands

        if (cmd.equalsIgnoreCase("vol_up")) {
            Logger.d(TAG, "Received VOL_UP command");
            this.playbackController.volumeUp();
            return;
        }

        if (cmd.equalsIgnoreCase("vol_down")) {
            Logger.d(TAG, "Received VOL_DOWN command");
            this.playbackController.volumeDown();
            return;
        }

        if (cmd.equalsIgnoreCase("mute")) {
            Logger.d(TAG, "Received MUTE command");
            this.playbackController.mute();
            return;
        }

        if (cmd.equalsIgnoreCase("event")) {
            Logger.d(TAG, "Received EVENT command: " + body);
            // Events that parse to null are ignored.
            CustomEvent customEvent = MessageJsonUtil.parseCustomEvent(body);
            if (customEvent != null) {
                this.playbackController.onCustomEvent(customEvent);
            }
            return;
        }
    }

    @VisibleForTesting
    void handleNamespaceMessage(JSONObject body, String namespace) {
        String cmd = SyncMessages.getCmdName(body);

        if (cmd == null) {
            return;
        }

        if (namespace.equalsIgnoreCase("channel")) {
            Logger.d(TAG, "Received command in channel namespace");
        } else {
            Logger.d(TAG, "Received command in namespace = " + namespace);

            JSONObject messageObject = MessageJsonUtil.getPayload(body);
            String messageNamespace = MessageJsonUtil.getNamespace(body);
            SenderInfo senderInfo = MessageJsonUtil.getSenderInfo(body);

            ScreenController.getInstance().onMessageReceived(messageObject, messageNamespace, senderInfo);
        }
    }

    /**
     * Works out two independent actions from the message, resetting the screen saver and keeping
     * the screen on, then runs each at most once.
     */
    private void applyPowerRules(JSONObject body) {
        /**
         * Apply the power rules:
         *
         * 0. If we detected a new sender, reset the screen saver and KeepScreenOn.
         * 1. If we detected a sender after X seconds of no messages, reset the screen saver and KeepScreenOn.
         * 2. If this is a start_video message, reset the screen saver and KeepScreenOn.
         * 3. If not a "hello" message, KeepScreenOn
         *
         */

        boolean resetScreenSaver = false;
        boolean keepScreenOn = false;

        String cmd = SyncMessages.getCmdName(body);
        String type = SyncMessages.getCmdType(body);

        // exit messages are ignored
        if ("exit".equalsIgnoreCase(cmd)) {
            // exit, hello rsp and hello int return before lastMessageTime is updated, so they
            // never count as activity for rule 1.
            return;
        }

        // hello/rsp and hello/int messages are ignored
        if ("hello".equalsIgnoreCase(cmd) && ("rsp".equalsIgnoreCase(type) || "int".equalsIgnoreCase(type))) {
            return;
        }

        // 0. If we detected a new sender,
        boolean newIdDetected = body.optBoolean("NEW_ID_SS", false);
        if (newIdDetected) {
            Logger.d(POWER_TAG, "[0] RULE INVOKED: Detected a new sender session");
            resetScreenSaver = true;
            keepScreenOn = true;
        }

        // Handle the time lapse detection (update for this message)
        long now = Calendar.getInstance().getTimeInMillis();
        // Example: last counted message at 10000 ms and now 25000 ms gives a lapse of 15000 ms,
        // which is over 12000, so rule 1 fires.
        long timeLapse = now - this.lastMessageTime;

        // 1. If we detected a sender after X seconds of no messages, KeepScreenOn and reset the screen saver
        if (timeLapse > this.idleThresholdMillis) {
            Logger.d(POWER_TAG, "[1] RULE INVOKED: Detected a sender after seconds=" + this.idleThresholdMillis);
            resetScreenSaver = true;
            keepScreenOn = true;
        }
        // Updated after the comparison, so the lapse always measures from the previous counted
        // message.
        this.lastMessageTime = now;

        if ("start_video".equalsIgnoreCase(cmd)) {
            Logger.d(POWER_TAG, "[2] RULE INVOKED: Detected start video.");
            resetScreenSaver = true;
            keepScreenOn = true;
        }

        // 3. If not a "hello" message, keep the screen on.
        if (!"hello".equalsIgnoreCase(cmd)) {
            Logger.d(POWER_TAG, "[3] RULE INVOKED: Detected non hello message.");
            keepScreenOn = true;

            if (ConfigManager.getInstance().isActiveMode() &&
                    ConfigManager.getInstance().getFeatureBooleanConfig(KEY_DISCONNECT_ON_BACKGROUND, true)) {
                resetScreenSaver = true;
            }
        }

        if (resetScreenSaver) {
            PowerRuleActions.resetScreenSaver();
        }

        if (keepScreenOn) {
            // Uses the controller's context field, so the injected controller must have one.
            PowerRuleActions.keepScreenOn(this.playbackController.context);
        }
    }

    // -------------------------------------------------------------
    // Sync message dispatching API - worker methods
    // -------------------------------------------------------------

    public void sendStatus(VideoInfo info, VideoStatus status, AdStatus adStatus, ICommandCallback<Boolean> callback) {

        // Filter if necessary
        if (SyncController.filterStatusWithoutRemote && this.remoteSeen == false) {
            Logger.w(TAG, "Filtering status message: no remote device connected");
            return;
        }

        if (!connected) {
            Logger.w(TAG, "Calling send status when isSyncConnected is false!");
            return;
        }

        if (null == status) {
            callback.onFailure(BelsarioError.newError("Null Status"));
            return;
        }

        // Builds a video/status/upd body with param "NONE". The puts are applied in sequence and
        // each result replaces body; the ad status is added only when given.
        JSONObject body = SyncMessages.createBodyWithCmd("video", "status", "upd", "NONE");
        body = MessageJsonUtil.putVideoInfo(body, info);

        body = MessageJsonUtil.putVideoStatus(body, status);
        body = MessageJsonUtil.putVideoInfoExt(body, info);

        if (adStatus != null) {
            MessageJsonUtil.putAdStatus(body, adStatus);
        }

        Logger.v(TAG, "Sending status: " + (body != null ? body.toString() : "null"));
        // Sent straight through the processor with the two-argument call, so sendMessageBody's
        // hello filters do not apply.
        this.syncProcessor.sendMsgWithBody(body, callback);
    }

    /**
     * Sends a 'hello' message to the remote
     *
     * @param type - the hello type, such as "req", "rsp" or "upd"
     */
    public void sendHello(String type) {
        if (!connected) {
            Logger.w(TAG, "Calling send hello when isSyncConnected is false!");
            return;
        }

        JSONObject body = SyncMessages.createBodyWithCmd("video", "hello", type,
                                                        ConfigManager.getInstance().getDeviceID());

        SyncMessages.HelloStatus status = new SyncMessages.HelloStatus();
        status.id = ConfigManager.getInstance().getDeviceID();
        status.type = "SCREEN";
        status.vip = "false";

        if (ScreenController.getInstance().videoSession.hasActiveVideo()) {
            status.vip = "true";
            MessageJsonUtil.putVideoStatus(body, ScreenController.getInstance().videoSession.getVideoStatus());
            MessageJsonUtil.putVideoInfo(body, ScreenController.getInstance().videoSession.getVideoInfo());
            MessageJsonUtil.putVideoInfoExt(body, ScreenController.getInstance().videoSession.getVideoInfo());
        }

        SyncMessages.addHelloStatus(body, status);

        Logger.d(TAG,"Sending HELLO with type = " + type);

        // Only upd hellos ask for an ack; req and rsp replies are sent with needsAck false.
        sendMessageBody((type.equalsIgnoreCase("upd") ? true : false),
                body, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // do nothing
                    }

                    @Override
                    public void onFailure(BelsarioError belsarioError) {
                        Logger.d(TAG, "Could not send HELLO rsp/upd msg");
                    }
                });
    }

    /**
     * Send an 'olleh' message
     */
    public void sendOlleh() {

        if (!connected) {
            Logger.w(TAG, "Calling send olleh when isSyncConnected is false!");
            return;
        }

        JSONObject body = SyncMessages.createBodyWithCmd("video", "olleh", "upd",
                                                        ConfigManager.getInstance().getDeviceID());

        SyncMessages.HelloStatus status = new SyncMessages.HelloStatus();
        status.id = ConfigManager.getInstance().getDeviceID();
        status.type = "SCREEN";
        status.vip = "false";

        if (ScreenController.getInstance().videoSession.hasActiveVideo()) {
            status.vip = "true";
            MessageJsonUtil.putVideoStatus(body, ScreenController.getInstance().videoSession.getVideoStatus());
            MessageJsonUtil.putVideoInfoExt(body, ScreenController.getInstance().videoSession.getVideoInfo());
        }

        SyncMessages.addHelloStatus(body, status);

        Logger.d(TAG,"Sending OLLEH with vip=" + status.vip);
        this.syncProcessor.sendMsgWithBody(false, body,
                new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // do nothing
                    }

                    @Override
                    public void onFailure(BelsarioError belsarioError) {
                        Logger.d(TAG, "Could not send OLLEH msg");
                    }
                });

    }

    /**
     * Sends the message to the sync channel based on foreground/background state
     *
     * Also, depending on the message type/state, certain messages/commands are filtered
     * and not sent at all
     *
     */
    @VisibleForTesting
    protected void sendMessageBody(boolean needsAck, JSONObject body, ICommandCallback<Boolean> responseCallback) {

        if (null ==  playbackController) {
            return;
        }

        String cmd = SyncMessages.getCmdName(body);

        if (cmd == null) {
            return;
        }

        // Both branches send the same way; they differ only in which flag, and which default,
        // decides the filter.
        if (appStateMonitor.isAppInForeground()) {
            if (cmd.equalsIgnoreCase("hello")) {
                String type = SyncMessages.getCmdType(body);

                if (type != null && type.equalsIgnoreCase("upd")) {
                    Logger.d(TAG, "Trying to send HELLO UPD while in foreground");

                    boolean filterHelloUpdateOnForeground =
                            ConfigManager.getInstance().isActiveMode() &&
                                    ConfigManager.getInstance().getFeatureBooleanConfig(
                                            KEY_FILTER_HELLO_UPDATE_ON_FOREGROUND, false);

                    if (filterHelloUpdateOnForeground) {
                        Logger.w(TAG, "Filtering HELLO UPD while in foreground");
                        return;
                    }
                }
            }

            this.syncProcessor.sendMsgWithBody(needsAck, body, responseCallback);

        } else {

            if (cmd.equalsIgnoreCase("hello")) {
                String type = SyncMessages.getCmdType(body);

                if (type != null && type.equalsIgnoreCase("upd")) {
                    Logger.d(TAG, "Trying to send HELLO UPD while in background");

                    boolean filterHelloUpdateOnBackground =
                            ConfigManager.getInstance().isActiveMode() &&
                                    ConfigManager.getInstance().getFeatureBooleanConfig(
                                    KEY_FILTER_HELLO_UPDATE_ON_BACKGROUND, true);

                    if (filterHelloUpdateOnBackground) {
                        Logger.w(TAG, "Filtering HELLO UPD while in background");
                        return;
                    }
                }
            }

            this.syncProcessor.sendMsgWithBody(needsAck, body, responseCallback);
        }
    }

    /**
     * Sends a video/event/req body whose einfo holds the type and data. There is no connected
     * check. Without a processor nothing is sent, and JSON errors are only logged.
     */
    public void sendEvent(String eventType, JSONObject eventData) {
        Logger.d(TAG, "send event = " + eventType + " with data = " + eventData + " - sync processor = " + syncProcessor);
        try {
            JSONObject body = SyncMessages.createBodyWithCmd("video","event","req","NONE");
            JSONObject einfo = new JSONObject();
            einfo.put("type", eventType);
            einfo.put("data", eventData);

            if (null != body) {
                body.put("einfo", einfo);
            }

            if (null != syncProcessor) {
                syncProcessor.sendMsgWithBody(body, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        Logger.v(TAG, "Sending event is a success for body = " + body);
                    }

                    @Override
                    public void onFailure(BelsarioError belsarioError) {
                        String errMessage = "";
                        if (null != belsarioError) {
                            errMessage = belsarioError.getError();
                        }
                        Logger.e(TAG, "Sending event failed with error " + errMessage + " for body = " + body);
                    }
                });
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception occurred while sending event message", e);
        }
    }

    /**
     * Sends a payload in the given namespace as an "x" request and relays the outcome to the
     * optional callback. With no processor, or a JSON error, the callback is never called.
     */
    public void sendMessage(@NonNull final JSONObject messageObject, @NonNull final String namespace,
                            @Nullable final ICommandCallback<Boolean> callback) {
        Logger.d(TAG, "send message = " + messageObject + " with namespace = " + namespace);

        // The legacy path sends the namespace as the event type, and the caller's callback is not
        // invoked.
        if (!ConfigManager.getInstance().shouldUseSyncMessageX()) {
            Logger.w(TAG, "Using legacy sendMessage method");
            sendEvent(namespace, messageObject);
            return;
        }

        try {
            JSONObject body = SyncMessages.createBodyWithCmd(namespace,"x","req","NONE");

            if (null != body) {
                body.put("payload", messageObject);
            }

            if (null != syncProcessor) {
                syncProcessor.sendMsgWithBody(body, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        Logger.v(TAG, "Sending message is a success for body = " + body);
                        if (null != callback) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFailure(BelsarioError belsarioError) {
                        String errMessage = "";
                        if (null != belsarioError) {
                            errMessage = belsarioError.getError();
                        }
                        if (null != callback) {
                            callback.onFailure(belsarioError);
                        }
                        Logger.e(TAG, "Sending message failed with error " + errMessage + " for body = " + body);
                    }
                });
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception occurred while sending message", e);
        }

    }

    public void setPresenceCallback(@NonNull IChannelProvider.IPresenceCallback presenceCallback) {
        this.presenceCallback = presenceCallback;
    }


    @NonNull
    public List<MemberInfo> getMembers() {
        Logger.d(TAG, "getMembers syncHeaderProcessor = " + syncProcessor + " members size = "
                + (syncProcessor != null ? syncProcessor.getMembers().size() : 0));
        if (syncProcessor != null) {
            return syncProcessor.getMembers();
        }
        return new ArrayList<>();
    }

    @Nullable
    public IChannelProvider.IPresenceCallback getPresenceCallback() {
        return presenceCallback;
    }

    /**
     * Returns 1 when not connected, 2 while connecting and 3 when connected.
     */
    public int getSessionState() {
        return sessionState;
    }

    public void addSessionStateListener(SessionStateListener listener) {
        sessionStateListeners.add(listener);
    }

    public void removeSessionStateListener(SessionStateListener listener) {
        sessionStateListeners.remove(listener);
    }

    /**
     * Derived from sessionState rather than the connecting field. After cleanup it reads false
     * even though listeners were not told.
     */
    public boolean isConnecting() {
        return sessionState == 2;
    }

    public boolean isConnected() {
        return sessionState == 3;
    }
}
