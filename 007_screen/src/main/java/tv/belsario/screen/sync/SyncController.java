/*
 * Connects the screen to a sync channel, turns incoming "video" messages into ScreenController
 * actions, and sends hello, olleh and status messages back. init picks a channel in one of two
 * ways: from cloud SyncChannelConfig enriched with device data once SSDP reports the device, or
 * from SDK settings by hashing app id, device type and a rendezvous value. connectToSyncChannel
 * creates a SyncProcessor whose status callback flips the connecting and connected flags and tells
 * ScreenController. Incoming bodies enter through processMessageBody and handleVideoMsg, and
 * outgoing sends require mIsSyncConnected. The app lifecycle hooks send olleh or disconnect on
 * background and re-init on foreground, driven by feature flags.
 */
package tv.belsario.screen.sync;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.controller.HDMIController;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.discovery.SSDPIDManager;
import tv.belsario.screen.discovery.SSDPServiceInstance;
import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.ISyncBodyProcessor;
import tv.belsario.sync.SyncMessages;
import tv.belsario.sync.SyncProcessor;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Passes itself to SyncProcessor.connect as the body processor, so every message received on the
 * channel comes back through processMessageBody.
 */
public class SyncController implements ISyncBodyProcessor {
    private static final String LOG_TAG = "VZBSDK_SyncController";
    /**
     * Only read in the SDK fallback, where true selects the external:internal IP rendezvous and
     * false selects the SSDP short USN; it is set once, in the constructor.
     */
    private boolean mUseDeviceIPSyncChannel = false;
    private String mChannel;
    /**
     * Null until connectToSyncChannel and set back to null by cleanup. The send methods
     * dereference it after checking only mIsSyncConnected, so the connected flag must never be
     * true while this is null.
     */
    SyncProcessor mSyncProcessor;
    /**
     * Set just before connect and cleared by every status callback and by cleanup; init refuses to
     * run while this or mIsSyncConnected is true.
     */
    boolean mIsSyncConnecting = false;
    /**
     * True only between onConnectionSuccess and the next failure, disconnection or cleanup; hello,
     * olleh and status sends all return early when it is false.
     */
    boolean mIsSyncConnected = false;
    /**
     * Stays false until the first background, so the foreground event at launch does not trigger a
     * second init.
     */
    private boolean mDidAppBackgroundOnce = false;
    /**
     * Feature flag keys read through getFeatureBooleanConfig; each default is supplied at its call
     * site, not here.
     */
    private static final String kCONFIG__SYNCMODULE__SHOULD_DISCONNECT_ON_BACKGROUND = "syncModule.shouldDisconnectOnBackground";
    private static final String kCONFIG__SYNCMODULE__SHOULD_DISCONNECT_ON_BACKGROUND_WITH_JUST_OLLEH = "syncModule.shouldDisconnectOnBackgroundWithJustOlleh";
    private static final String kCONFIG__SYNCMODULE__SHOULD_RECONNECT_ON_FOREGROUND = "syncModule.shouldReconnectOnForeground";
    private static final String kCONFIG__SYNCMODULE__SHOULD_FILTER_HELLO_UPD_ON_BACKGROUND = "syncModule.shouldFilterHelloUpdateOnBackground";
    private static final String kCONFIG__SYNCMODULE__SHOULD_FILTER_HELLO_UPD_ON_FOREGROUND = "syncModule.shouldFilterHelloUpdateOnForeground";
    public VideoStatus mVideoStatus;
    private ScreenController mScreenController;
    private AppStateMonitor mAppStateMonitor;

    /**
     * Recorded from each start_video command and compared by isVideoStartedFromSync; nothing in
     * this class clears it.
     */
    public String mLastVideoFromSyncGUID = null;

    // When set, status messages are only sent after at least one sync message was received
    public static boolean mFilterSyncMessages = true;

    /**
     * Only ever set to true, by handleVideoMsg for any message with a command name; sendStatus
     * checks it before sending.
     */
    public boolean mIsAtleastOneSyncMessageReceived = false;

    /**
     * Starts true and is reset to true on every background, then cleared once MetricsAdapter
     * reports a tracked remote connection. As a result, at most one remote-connected event is
     * tracked per foreground period.
     */
    private boolean mShouldSendScreenRemoteConnected = true;

    // PUBLIC methods
    public SyncController(boolean useDeviceIPSyncChannel) {
        // Production constructor that wires in the ScreenController and AppStateMonitor
        // singletons.
        this(useDeviceIPSyncChannel, ScreenController.getInstance(), AppStateMonitor.getInstance());
    }

    // Exposed for test cases
    @VisibleForTesting
    SyncController(boolean useDeviceIPSyncChannel, ScreenController screenController, AppStateMonitor appStateMonitor) {
        // Only stores collaborators and resets flags; no connection is made until init is called.
        mAppStateMonitor = appStateMonitor;
        mScreenController = screenController;
        mSyncProcessor = null;
        mIsSyncConnecting = false;
        mIsSyncConnected = false;
        mUseDeviceIPSyncChannel = useDeviceIPSyncChannel;
    }

    /**
     * Starts a connection, choosing the channel from cloud config first and SDK settings second;
     * the connect itself may happen later inside an SSDP callback.
     */
    public void init() {
        Logger.d(LOG_TAG, "In Sync init");

        // Without active config mode nothing connects; the same check gates the lifecycle hooks.
        if (!ConfigManager.getInstance().isActiveMode()) {
            Logger.w(LOG_TAG, "CONFIG not initialized");
            return;
        }

        // Both flags are cleared on failure, disconnection and cleanup, so a later init after any
        // of those proceeds again.
        if (mIsSyncConnecting || mIsSyncConnected) {
            Logger.w(LOG_TAG, "IGNORING duplicate init");
            return;
        }

        // First cleanout any previous connection
        cleanup();

        // 1. Try to use cloud config
        final SyncChannelConfig syncChannelConfig = ConfigManager.getInstance().getSyncChannelConfig();
        if (null != syncChannelConfig) {
            // The cloud path waits for SSDP device detection so the device fields (serial, name,
            // short USN) can be merged into the channel config.
            SSDPIDManager.getInstance().getDeviceService(new SSDPIDManager.DeviceServiceCallback() {
                @Override
                public void onDeviceServiceDetected(SSDPServiceInstance deviceService) {

                    SyncChannelConfig enrichedSyncChannelConfig = getEnrichedSyncChannelConfig(syncChannelConfig, deviceService);
                    String channelFromConfig = enrichedSyncChannelConfig.getChannelId();

                    // An empty enriched channel id falls back to SDK settings, which in device-id
                    // mode asks SSDPIDManager for the device service a second time.
                    if (!TextUtils.isEmpty(channelFromConfig)) {
                        Logger.i(LOG_TAG, String.format("Using CLOUD CONFIG \nchannel    = %s\n", channelFromConfig));
                        connectToSyncChannel(channelFromConfig);
                    } else {
                        // If the channel id is missing, fallback to SDK config
                        connectToSyncUsingSdkSettings();
                    }
                }
            });
        } else {
            // 2. If cloud config not available, try to use SDK config
            connectToSyncUsingSdkSettings();
        }
    }

    /**
     * Derives the channel as an MD5-based id from app id, device type and a rendezvous string,
     * then connects to it.
     */
    private void connectToSyncUsingSdkSettings() {

        final String appId = ConfigManager.getInstance().getAppID();
        final String deviceType = ConfigManager.getInstance().getDeviceType().toString();

        // IP mode needs no SSDP lookup, so the connect happens synchronously here.
        if (mUseDeviceIPSyncChannel) {
            String extIP;
            try {
                extIP = ConfigManager.getInstance().getExternalIPV4Address();
            } catch (Exception e) {
                Logger.e(LOG_TAG,"External IP address fetch failed!");
                mIsSyncConnected = false;
                mScreenController.onSyncDisconnected();
                return;
            }
            String intIP = ConfigManager.getInstance().getInternalIPV4Address();
            final String rendezvousID = extIP + ":" + intIP;
            final String channel = ConfigManager.getInstance().getChannelIDWithMD5Hash(appId, deviceType, rendezvousID);
            Logger.i(LOG_TAG, String.format("Using SDK CONFIG with Device IP\nappId      = %s\ndeviceType = %s\nrendezvous = %s\nchannel    = %s\n",
                    appId, deviceType, rendezvousID, channel));
            connectToSyncChannel(channel);
        } else {
            // Device-id mode keys the channel to the SSDP short USN, so it stays the same when the
            // device's IP changes.
            SSDPIDManager.getInstance().getDeviceService(new SSDPIDManager.DeviceServiceCallback() {
                @Override
                public void onDeviceServiceDetected(SSDPServiceInstance deviceService) {
                    final String channel = ConfigManager.getInstance().getChannelIDWithMD5Hash(appId, deviceType,
                            deviceService.getShortUSN());
                    Logger.i(LOG_TAG, String.format("Using SDK CONFIG with Device ID\nappId      = %s\ndeviceType = %s\ndeviceId   = %s\nchannel    = %s\n",
                            appId, deviceType, deviceService.getShortUSN(), channel));
                    connectToSyncChannel(channel);
                }
            });
        }
    }

    /**
     * Has SyncChannelConfigFactory build the enriched config, supplying it a map of device values
     * under the keys int_ip, serial_number, friendly_name, device_id, app_id, device_type and
     * ext_ip.
     */
    private SyncChannelConfig getEnrichedSyncChannelConfig(SyncChannelConfig syncChannelConfig,
                                                           final SSDPServiceInstance ssdpServiceInstance) {
        SyncChannelConfigFactory syncChannelConfigFactory = new SyncChannelConfigFactory();
        SyncChannelConfig channelConfig = syncChannelConfigFactory.getEnrichedSyncChannelConfig(syncChannelConfig, new SyncChannelConfigFactory.ChannelConfigDataProvider() {
            @NonNull
            @Override
            public HashMap<String, String> getData() {
                HashMap<String, String> channelConfigData = new HashMap<>();
                // One try covers all puts, so an exception stops at the failing call. A failure in
                // getExternalIPV4Address, which runs last, drops only ext_ip, while a failure in
                // getInternalIPV4Address, which runs first, leaves the map empty.
                try {
                    channelConfigData.put("int_ip", ConfigManager.getInstance().getInternalIPV4Address());
                    // With no SSDP instance the three device keys are simply absent rather than
                    // mapped to null.
                    if (ssdpServiceInstance != null) {
                        channelConfigData.put("serial_number", ssdpServiceInstance.mSerialNumber);
                        channelConfigData.put("friendly_name", ssdpServiceInstance.mFriendlyName);
                        channelConfigData.put("device_id", ssdpServiceInstance.getShortUSN());
                    }
                    channelConfigData.put("app_id", ConfigManager.getInstance().getAppID());
                    channelConfigData.put("device_type", ConfigManager.getInstance().getDeviceType());
                    channelConfigData.put("ext_ip", ConfigManager.getInstance().getExternalIPV4Address());
                } catch (Exception exception) {
                    Logger.e(LOG_TAG, "Exception in providing channel config data " + exception.getMessage());
                }
                return channelConfigData;
            }
        });
        return channelConfig;
    }

    /**
     * Always builds a fresh SyncProcessor; init calls cleanup first, so any previous processor is
     * already disconnected.
     */
    private void connectToSyncChannel(String channel) {

        mChannel = channel;

        mSyncProcessor = new SyncProcessor();

        // Mark this as true so we ignore duplicate inits
        mIsSyncConnecting = true;

        // Subscribes to namespace "video" with this as the body processor; cleanup disconnects
        // with the same channel and namespace, which is why mChannel is kept.
        mSyncProcessor.connect(mChannel, "video", this, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                Logger.d(LOG_TAG, "SyncController connection Success");
                mIsSyncConnected = true;
                mIsSyncConnecting = false;
                // mIsSyncConnected is set above this call on purpose: the hello upd sent next
                // returns early unless it is already true.
                mScreenController.onSyncConnected();

                // once connected to sync stream, initiate hello upd
                sendHelloMessage("upd");
            }

            @Override
            public void onConnectionFailure(BelsarioError belsarioError) {
                Logger.v(LOG_TAG, "SyncController connection failure!");
                mIsSyncConnected = false;
                mIsSyncConnecting = false;
                mScreenController.onSyncDisconnected();
            }

            @Override
            public void onDisconnection(BelsarioError belsarioError) {
                Logger.v(LOG_TAG, "SyncController connection failure!");
                mIsSyncConnected = false;
                mIsSyncConnecting = false;
                mScreenController.onSyncDisconnected();
            }
        });
    }

    /**
     * Safe to call repeatedly: with no processor it only resets the flags.
     */
    public void cleanup() {
        Logger.d(LOG_TAG, "In Sync cleanup");

        if (null != mSyncProcessor) {

            // Send olleh before disconnecting from the sync stream
            if (mIsSyncConnected) {
                // Sent before disconnect because sendOlleh needs both mIsSyncConnected and
                // mSyncProcessor, and both are gone right after.
                sendOlleh();
            }

            mSyncProcessor.disconnect(mChannel, "video");
            mSyncProcessor = null;
            mChannel = null;
        }
        mIsSyncConnected = false;
        mIsSyncConnecting = false;
    }

    /**
     * With the defaults (disconnect true, just-olleh true) the screen only announces olleh and
     * stays connected. Setting just-olleh to false fully disconnects through cleanup.
     */
    public void onAppInBackground() {
        Logger.d(LOG_TAG, "In onAppInBackground");

        mDidAppBackgroundOnce = true;
        // Re-arms remote-connected tracking, so the next remoteinfo after returning is tracked
        // again.
        mShouldSendScreenRemoteConnected = true;

        if (ConfigManager.getInstance().isActiveMode()) {
            boolean shouldDisconnectOnBackground = ConfigManager.getInstance().getFeatureBooleanConfig(
                    kCONFIG__SYNCMODULE__SHOULD_DISCONNECT_ON_BACKGROUND, true);
            if (shouldDisconnectOnBackground) {
                boolean shouldSendJustOlleh = ConfigManager.getInstance().getFeatureBooleanConfig(
                        kCONFIG__SYNCMODULE__SHOULD_DISCONNECT_ON_BACKGROUND_WITH_JUST_OLLEH, true);
                if (shouldSendJustOlleh) {
                    if ((null != mSyncProcessor) && (mIsSyncConnected)) {
                        sendOlleh();
                        Logger.i(LOG_TAG, "JUST SENDING OLLEH onAppInBackground");
                    }
                } else {
                    Logger.i(LOG_TAG, "DISCONNECTING onAppInBackground");
                    cleanup();
                }
            }
        }
    }

    /**
     * Re-runs init when the reconnect flag allows it (default true). If the connection is still
     * up, for example after olleh-only backgrounding, init sees the connected flag and returns
     * without doing anything.
     */
    public void onAppInForeground() {
        Logger.d(LOG_TAG, "In onAppInForeground");

        // Skips the first foreground call, which arrives before any background.
        if (!mDidAppBackgroundOnce) {
            Logger.v(LOG_TAG, "IGNORING onAppInForeground because not backgrounded once yet");
            return;
        }

        if (ConfigManager.getInstance().isActiveMode()) {
            boolean shouldReconnectOnForeground = ConfigManager.getInstance().getFeatureBooleanConfig(
                    kCONFIG__SYNCMODULE__SHOULD_RECONNECT_ON_FOREGROUND, true);
            if (shouldReconnectOnForeground) {
                Logger.i(LOG_TAG, "REINITING onAppInForeground");
                init();
            }
        }
    }

    /**
     * Only the "video" namespace is handled; a missing or unknown namespace is logged and dropped.
     */
    public void processMessageBody(JSONObject body) {
        String ns = SyncMessages.getCmdNS(body);
        if (ns == null) {
            Logger.w(LOG_TAG, "NS should not be null!");
            return;
        }

        if (ns.equalsIgnoreCase("video")) {
            handleVideoMsg(body);
        } else {
            Logger.w(LOG_TAG, "Shouldn't be here - unknown NS type " + ns);
        }
    }

    /**
     * Compares case-insensitively against the last start_video GUID and returns false if no
     * start_video has arrived yet.
     */
    public boolean isVideoStartedFromSync(String uid) {
        if (null != mLastVideoFromSyncGUID) {
            return uid.equalsIgnoreCase(mLastVideoFromSyncGUID);
        }
        return false;
    }

    /**
     * Wall-clock milliseconds of the last message that passed the power checks. Starting at 0
     * makes the very first such message always exceed the gap.
     */
    private long lastMessageReceiveTimestamp = 0;
    /**
     * Gap of 12000 ms; a longer silence counts as the sender coming back.
     */
    private long maxGapBetweenMessages = 12 * 1000;

    private static final String POWER_LOG_TAG = "SyncController-PowerAndScreenSaver";

    /**
     * Decides whether to power on the TV through HDMI and whether to clear the screensaver, using
     * four rules that can each only switch flags on.
     */
    private void checkAndInitTVPowerAndScreenSaver(JSONObject body) {

        boolean turnOnTV = false, removeScreenSaver = false;

        String cmdName = SyncMessages.getCmdName(body);
        String cmdType = SyncMessages.getCmdType(body);

        // exit, hello rsp and hello int return before the timestamp update, so they do not reset
        // the gap timer.
        if ("exit".equalsIgnoreCase(cmdName)) {
            // If we are receiving exit message, ignore
            return;
        } else if ("hello".equalsIgnoreCase(cmdName)) {
            if ("rsp".equalsIgnoreCase(cmdType) || "int".equalsIgnoreCase(cmdType)) {
                // Ignore hello rsp and int
                return;
            }
        }

        // Detect if this is a new sender session.
        boolean isNewSenderSession = body.optBoolean("NEW_ID_SS", false);
        // A sender flagging NEW_ID_SS true in the body both powers on and clears the screensaver.
        if (isNewSenderSession) {
            Logger.d(POWER_LOG_TAG, "[0] RULE INVOKED: Detected a new sender session");
            turnOnTV = true;
            removeScreenSaver = true;
        }

        // Detect if the msg received after the gap's gone by.
        long currMessageReceiveTimestamp = Calendar.getInstance().getTimeInMillis();
        // Example: last message at 100000 and this one at 113000 gives 13000 > 12000, so the rule
        // fires; at 111000 the difference of 11000 would not.
        if (currMessageReceiveTimestamp - lastMessageReceiveTimestamp > maxGapBetweenMessages) {
            Logger.d(POWER_LOG_TAG, "[1] RULE INVOKED: Detected a sender after seconds=" + maxGapBetweenMessages);
            turnOnTV = true;
            removeScreenSaver = true;
        }

        // Updated for every message that reaches this point, including hello req and upd.
        lastMessageReceiveTimestamp = currMessageReceiveTimestamp;

        // Initiate turn on of TV if a start_video command is detected
        if ("start_video".equalsIgnoreCase(cmdName)) {
            Logger.d(POWER_LOG_TAG, "[2] RULE INVOKED: Detected start video.");
            turnOnTV = true;
            removeScreenSaver = true;
        }

        // Detect any other event (e.g custom event) other than hello, turn on tv if case of reconnect scenarios.
        if (!"hello".equalsIgnoreCase(cmdName)) {
            // Every non-hello command clears the screensaver. It also powers on the TV when active
            // mode and the disconnect-on-background flag (default true) hold, because in that
            // setup a remote may be reaching a screen that went idle.
            Logger.d(POWER_LOG_TAG, "[3] RULE INVOKED: Detected non hello message.");
            removeScreenSaver = true;

            // Reconnect case
            if (ConfigManager.getInstance().isActiveMode() && ConfigManager.getInstance().getFeatureBooleanConfig(
                    kCONFIG__SYNCMODULE__SHOULD_DISCONNECT_ON_BACKGROUND, true)) {
                turnOnTV = true;
            }
        }

        if (turnOnTV) {
            HDMIController.turnOnTVIfSupported();
        }

        if (removeScreenSaver) {
            HDMIController.removeScreenSaver(mScreenController.context);
        }
    }

    /**
     * Per-command handler. Before dispatching, every message with a command name first goes
     * through remote tracking, the received flag and the power/screensaver check; commands
     * matching no branch stop after that.
     */
    @VisibleForTesting
    void handleVideoMsg(JSONObject body) {

        String cmd = SyncMessages.getCmdName(body);
        if (null == cmd) {
            // No point doing anything else
            return;
        }

        // Track the remote connection if remote info is present
        if (mShouldSendScreenRemoteConnected) {
            // Metrics get the remoteinfo object only while tracking is armed; a failed track
            // leaves it armed for the next message.
            JSONObject mobileDeviceInfo = body.optJSONObject("remoteinfo");
            if (null != mobileDeviceInfo) {
                Logger.d(LOG_TAG, "Received REMOTE INFO " + mobileDeviceInfo);
                boolean didTrack = MetricsAdapter.trackScreenRemoteConnected(mobileDeviceInfo);

                // Track only once we actually tracked an event
                if (didTrack) {
                    mShouldSendScreenRemoteConnected = false;
                }
            }
        }

        // Set before any dispatch, so even a hello unlocks sendStatus.
        mIsAtleastOneSyncMessageReceived = true;

        // Before everything - check if we need to turn on TV or remove screen saver
        checkAndInitTVPowerAndScreenSaver(body);

        // Process based on type
        if (cmd.equalsIgnoreCase("hello")) {
            // Handshake: int is answered with req and req with rsp, which the sender then answers
            // in turn; rsp, upd or a null type get no reply.
            Logger.d(LOG_TAG, "Received HELLO command");
            String type = SyncMessages.getCmdType(body);
            if (null != type) {
                if (type.equalsIgnoreCase("int")) {
                    // Reply with REQ, this will lead a HELLO RSP in return
                    sendHelloMessage("req");
                } else if (type.equalsIgnoreCase("req")) {
                    // Reply with RSP
                    sendHelloMessage("rsp");
                }
            }
            return;
        }

        if (cmd.equalsIgnoreCase("start_video")) {
            Logger.d(LOG_TAG, "Received START VIDEO command: " + body.toString());
            // Sync2API is called without a null check, and its GUID is recorded before playback
            // starts.
            VideoInfo vi = Sync2API.getVideoInfo(body);
            int startPos = 0;
            String param = SyncMessages.getCmdParam(body);
            // A missing or "NONE" param means position 0, and a non-numeric param logs and also
            // leaves 0; for example "45" starts at 45.
            if ((null != param) && !param.equalsIgnoreCase("NONE")) {
                try {
                    startPos = Integer.valueOf(param);
                } catch (Exception e) {
                    Logger.w(LOG_TAG, "Error reading start_video position. " + e.getMessage());
                }
            }
            Logger.d(LOG_TAG, "Start position = " + startPos);
            mLastVideoFromSyncGUID = vi.getGUID();
            mScreenController.startVideo(vi, startPos);
            return;
        }

        if (cmd.equalsIgnoreCase("stop")) {
            Logger.d(LOG_TAG, "Received STOP command");
            String param = SyncMessages.getCmdParam(body);
            // The stop param is mapped to a BelsarioStatusCodes value and passed to stopVideo.
            int statusCode = BelsarioStatusCodes.fromString(param);
            mScreenController.stopVideo(statusCode);
            return;
        }

        if (cmd.equalsIgnoreCase("play")) {
            Logger.d(LOG_TAG, "Received PLAY command");
            mScreenController.resumePlayback();
            return;
        }

        if (cmd.equalsIgnoreCase("pause")) {
            Logger.d(LOG_TAG, "Received PAUSE command");
            mScreenController.pausePlayback();
            return;
        }

        if (cmd.equalsIgnoreCase("seek")) {
            Logger.d(LOG_TAG, "Received SEEK command");
            String param = SyncMessages.getCmdParam(body);
            int seekPos = 0;
            // Unlike start_video, a null, "NONE" or non-numeric seek param cancels the seek
            // entirely instead of falling back to 0.
            if (null == param) {
                return;
            } else if (param.equalsIgnoreCase("NONE")) {
                return;
            } else {
                try {
                    seekPos = Integer.valueOf(param);
                } catch (NumberFormatException e) {
                    Logger.w(LOG_TAG, "Error reading seek position. " + e.getMessage());
                    return;
                }
            }
            Logger.d(LOG_TAG, "Seek position = " + seekPos);
            mScreenController.seekTo(seekPos);
            return;
        }

        // No action beyond the shared tracking and power handling above.
        if (cmd.equalsIgnoreCase("status")) {
            Logger.d(LOG_TAG, "Received STATUS command");
            return;
        }

        if (cmd.equalsIgnoreCase("vol_up")) {
            Logger.d(LOG_TAG, "Received VOL_UP command");
            mScreenController.volumeUp();
            return;
        }

        if (cmd.equalsIgnoreCase("vol_down")) {
            Logger.d(LOG_TAG, "Received VOL_DOWN command");
            mScreenController.volumeDown();
            return;
        }

        if (cmd.equalsIgnoreCase("mute")) {
            Logger.d(LOG_TAG, "Received MUTE command");
            mScreenController.mute();
            return;
        }

        // An event whose body Sync2API cannot turn into a CustomEvent is ignored.
        if (cmd.equalsIgnoreCase("event")) {
            Logger.d(LOG_TAG, "Received EVENT command: " + body.toString());
            CustomEvent customEvent = Sync2API.getCustomEvent(body);
            if (null != customEvent) {
                mScreenController.onCustomEvent(customEvent);
            }
            return;
        }

    }

    /**
     * Builds a status "upd" body with video info, status, extended info and optional ad status,
     * then sends it directly. Callers must pass a non-null callback, because a null videoStatus
     * reports failure through it.
     */
    public void sendStatus(VideoInfo videoInfo, VideoStatus videoStatus, AdStatus adStatus,
                           final ICommandCallback<Boolean> callback) {
        // mFilterSyncMessages is static, so it applies to every instance. Neither this return nor
        // the disconnected one below calls the callback.
        if (mFilterSyncMessages && !mIsAtleastOneSyncMessageReceived) {
            Logger.w(LOG_TAG, "Filtering status message: no remote device connected");
            return;
        }

        if (!mIsSyncConnected) {
            Logger.w(LOG_TAG, "Calling send status when isSyncConnected is false!");
            return;
        }


        if (null == videoStatus) {
            callback.onFailure(BelsarioError.newError("Null Status"));
            return;
        }

        // Create the video body
        JSONObject body = SyncMessages.createBodyWithCmd("video", "status", "upd", "NONE");

        // The body is reassigned from each helper's return value, while addAdStatus below is
        // called for its effect on the same object.
        body = Sync2API.addVideoInfo(body, videoInfo);
        body = Sync2API.addVideoStatus(body, videoStatus);
        body = Sync2API.addExtendedVideoInfo(body, videoInfo);
        if (null != adStatus) {
            Sync2API.addAdStatus(body, adStatus);
        }

        Logger.v(LOG_TAG, "Sending status: " + (null != body ? body.toString() : "null"));

        // Send the message
        mSyncProcessor.sendMsgWithBody(body, callback);
    }

    /**
     * Sends hello of the given type carrying this device's id; vip is "true" only while a video
     * plays, and in that case status and info are attached as well.
     */
    public void sendHelloMessage(String type) {

        if (!mIsSyncConnected) {
            Logger.w(LOG_TAG, "Calling send hello when isSyncConnected is false!");
            return;
        }

        // Create the video body
        JSONObject body = SyncMessages.createBodyWithCmd("video", "hello", type, ConfigManager.getInstance().getDeviceID());

        // Add hello payload
        SyncMessages.HelloStatus hs = new SyncMessages.HelloStatus();
        hs.id = ConfigManager.getInstance().getDeviceID();
        hs.type = "SCREEN";
        hs.vip = "false";
        if (ScreenController.getInstance().videoSession.isVideoPlaying()) {
            hs.vip = "true";
            Sync2API.addVideoStatus(body, ScreenController.getInstance().videoSession.getVideoStatus());
            Sync2API.addVideoInfo(body, ScreenController.getInstance().videoSession.getVideoInfo());
            Sync2API.addExtendedVideoInfo(body, ScreenController.getInstance().videoSession.getVideoInfo());
        }

        SyncMessages.addHelloStatus(body, hs);

        // Send the message
        Logger.d(LOG_TAG, "Sending HELLO with type = " + type);


        // Only upd is marked to go out despite background; req and rsp pass false to
        // sendMsgWithBody.
        boolean sendDespiteAppBackground = type.equalsIgnoreCase("upd");
        sendMessageWithForegroundBackgroundFiltering(sendDespiteAppBackground, body, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {

            }

            @Override
            public void onFailure(BelsarioError throwable) {
                Logger.d(LOG_TAG, "Could not send HELLO rsp/upd msg");
            }
        });
    }

    /**
     * Announces olleh with the same HelloStatus shape as hello, attaching video status and
     * extended info while playing.
     */
    public void sendOlleh() {

        if (!mIsSyncConnected) {
            Logger.w(LOG_TAG, "Calling send olleh when isSyncConnected is false!");
            return;
        }

        // Create the video body
        JSONObject body = SyncMessages.createBodyWithCmd("video", "olleh", "upd", ConfigManager.getInstance().getDeviceID());

        // Add hello payload
        SyncMessages.HelloStatus hs = new SyncMessages.HelloStatus();
        hs.id = ConfigManager.getInstance().getDeviceID();
        hs.type = "SCREEN";
        hs.vip = "false";
        if (ScreenController.getInstance().videoSession.isVideoPlaying()) {
            hs.vip = "true";
            Sync2API.addVideoStatus(body, ScreenController.getInstance().videoSession.getVideoStatus());
            Sync2API.addExtendedVideoInfo(body, ScreenController.getInstance().videoSession.getVideoInfo());
        }

        SyncMessages.addHelloStatus(body, hs);

        // Send the message
        Logger.d(LOG_TAG, "Sending OLLEH with vip=" + hs.vip);
        // Goes straight to the processor, skipping foreground/background filtering, so the hello
        // feature flags never block it.
        mSyncProcessor.sendMsgWithBody(false, body, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {

            }

            @Override
            public void onFailure(BelsarioError throwable) {
                Logger.d(LOG_TAG, "Could not send OLLEH msg");
            }
        });
    }


    /**
     * Filters only hello upd, by app state: in foreground it is dropped when the filter flag
     * (default false) is set, and in background when that flag (default true) is set. Every other
     * message goes through both branches to the same send call.
     */
    @VisibleForTesting
    protected void sendMessageWithForegroundBackgroundFiltering(boolean sendDespiteAppBackground,
                                                                JSONObject body,
                                                                final ICommandCallback<Boolean> callback) {
        // A missing ScreenController or command name drops the message without invoking the
        // callback.
        if (null == mScreenController) {
            return;
        }

        String cmdName = SyncMessages.getCmdName(body);
        if (null == cmdName) {
            return;
        }

        // App state comes from the injected monitor, so tests can drive both branches.
        boolean isAppForeground = mAppStateMonitor.isAppInForeground();

        if (isAppForeground) {
            // If we have configured to disable hello updates on app foreground,
            // ignore sending
            if (cmdName.equalsIgnoreCase("hello")) {
                String cmdType = SyncMessages.getCmdType(body);
                if ((null != cmdType) && cmdType.equalsIgnoreCase("upd")) {
                    Logger.d(LOG_TAG, "Trying to send HELLO UPD while in foreground");
                    if (ConfigManager.getInstance().isActiveMode()) {
                        boolean shouldFilterHelloUpdateOnForeground = ConfigManager.getInstance().getFeatureBooleanConfig(
                                kCONFIG__SYNCMODULE__SHOULD_FILTER_HELLO_UPD_ON_FOREGROUND, false);
                        if (shouldFilterHelloUpdateOnForeground) {
                            Logger.w(LOG_TAG, "Filtering HELLO UPD while in foreground");
                            return;
                        }
                    }
                }
            }

            // Finally send if App is in focus
            mSyncProcessor.sendMsgWithBody(sendDespiteAppBackground, body, callback);
        } else {
            // If we have configured to disable hello updates on app background,
            // ignore sending

            if (cmdName.equalsIgnoreCase("hello")) {
                String cmdType = SyncMessages.getCmdType(body);
                if ((null != cmdType) && cmdType.equalsIgnoreCase("upd")) {
                    Logger.d(LOG_TAG, "Trying to send HELLO UPD while in background");
                    if (ConfigManager.getInstance().isActiveMode()) {
                        boolean shouldFilterHelloUpdate = ConfigManager.getInstance().getFeatureBooleanConfig(
                                kCONFIG__SYNCMODULE__SHOULD_FILTER_HELLO_UPD_ON_BACKGROUND, true);
                        if (shouldFilterHelloUpdate) {
                            Logger.w(LOG_TAG, "Filtering HELLO UPD while in background");
                            return;
                        }
                    }
                }
            }

            // Finally send if App is in background
            mSyncProcessor.sendMsgWithBody(sendDespiteAppBackground, body, callback);
        }
    }

    /**
     * Returns the live processor, which is null before a connect and after cleanup.
     */
    public SyncProcessor getSyncProcessor() {
        return mSyncProcessor;
    }

}
