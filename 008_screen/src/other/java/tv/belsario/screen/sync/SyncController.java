/*
 * Runs the screen's side of a sync channel on the "video" namespace. start derives a channel id
 * from app id, device type and an external:internal IP peer string, then connects a SyncProcessor.
 * Its callbacks set syncing and connected, notify ScreenController, and send a hello update on
 * success. Incoming bodies enter through processMessageBody and are dispatched by command name to
 * ScreenController playback calls. Outgoing status, hello and olleh messages go out only while
 * connected. cleanup sends olleh if connected and disconnects, clearing state so start can run
 * again.
 */
package tv.belsario.screen.sync;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.screen.device.ScreenController;
import tv.belsario.screen.device.TvPowerHelper;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.ISyncBodyProcessor;
import tv.belsario.sync.SyncMessages;
import tv.belsario.sync.SyncProcessor;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class SyncController implements ISyncBodyProcessor
{
    private static final String TAG = SyncController.class.getSimpleName();

    private ScreenController screenController;

    private SyncProcessor syncProcessor;
    /**
     * True from the connect call until one of its callbacks fires. start refuses to run while this
     * or connected is true.
     */
    private boolean syncing;
    private boolean connected;
    private String channelId;
    /**
     * Set from each start_video command and compared case-insensitively by isCurrentVideo.
     */
    public String currentGuid = null;

    public VideoStatus videoStatus;
    /**
     * Static, so it applies to every instance. While true, sendStatus drops messages until a
     * remote has sent a named command.
     */
    public static boolean acceptingRemote = true;
    /**
     * This class only ever sets it to true, on the first named command received.
     */
    public boolean remoteConnected = false;

    public SyncController()
    {
        screenController = ScreenController.getInstance();
        syncProcessor = null;
        syncing = false;
        connected = false;
    }

    public void start()
    {
        // Prevents a second connect while one is pending or up. After a failure or disconnection
        // both flags are false again, so a retry is allowed.
        if (syncing || connected) {
            return;
        }

        Logger.d(TAG, "In Sync init");
        // Ensure that we clean up and release any previously acquired resources
        cleanup();

        String ipAddress = "";
        ConfigManager configManager = ConfigManager.getInstance();

        try {
            ipAddress = configManager.getExternalIPV4Address();
            Logger.d(TAG, "External IP address="+ipAddress);
        }
        catch (Exception e) {
            Logger.e(TAG, "External IP address fetch failed!");
            // Reports disconnection and leaves syncProcessor null, so a later start can retry from
            // scratch.
            connected = false;
            screenController.onSyncDisconnected();
            return;
        }

        String appID = configManager.getAppID();
        String deviceType = configManager.getDeviceType().toString();

        configManager = ConfigManager.getInstance();
        String deviceID = configManager.getInternalIPV4Address();
        String peer = ipAddress + ":" + deviceID;

        channelId = configManager.getChannelIDWithMD5Hash(appID, deviceType, peer);
        Logger.i(TAG, "******************************");
        Logger.i(TAG, "SyncController channel = "+channelId);
        Logger.i(TAG, "******************************");

        syncProcessor = new SyncProcessor();
        // Set before connect so that another start during the attempt returns early.
        syncing = true;

        syncProcessor.connect(channelId, "video", this, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess()
            {
                Logger.d(TAG, "SyncController connection Success");
                connected = true;
                syncing = false;
                screenController.onSyncConnected();
                // Must follow connected = true, because sendHello returns without sending while
                // disconnected.
                sendHello("upd");
            }

            @Override
            public void onConnectionFailure()
            {
                Logger.v(TAG, "SyncController connection failure!");
                connected = false;
                syncing = false;
                screenController.onSyncDisconnected();
            }

            @Override
            public void onDisconnection()
            {
                // Handled like a failure: both flags are cleared and the screen is told, so start
                // can reconnect.
                Logger.v(TAG, "SyncController connection failure!");
                connected = false;
                syncing = false;
                screenController.onSyncDisconnected();
            }
        });
    }

    public void cleanup()
    {
        Logger.d(TAG, "In Sync cleanup");

        if(null != syncProcessor){
            if (connected) {
                // Olleh goes out before disconnect because sendOlleh needs both the connected flag
                // and the live processor.
                sendOlleh();
            }
            syncProcessor.disconnect(channelId, "video");
            syncProcessor = null;
            channelId = null;
        }

        connected = false;
        syncing = false;
    }

    /**
     * Only sends olleh. The channel stays open and the flags are unchanged, so messages can still
     * arrive while in background.
     */
    public void onAppInBackground()
    {
        Logger.d(TAG, "In onAppInBackground");
        if (null != syncProcessor &&
                connected) {
            sendOlleh();
        }
    }
    /**************************************************************************
     * Communication methods
     **************************************************************************/

    @Override
    public void processMessageBody(JSONObject body)
    {
        // A body without a namespace, or with one other than "video", is logged and dropped.
        String ns = SyncMessages.getCmdNS(body);
        if(null == ns)
        {
            Logger.w(TAG, "NS should not be null!");
            return;
        }

        if(ns.equalsIgnoreCase("video"))
            handleCommand(body);
        else
            Logger.w(TAG, "Shouldn't be here - unknown NS type " + ns);
    }

    /**
     * guid must be non-null once currentGuid is set. Returns false whenever no start_video has
     * been received.
     */
    public boolean isCurrentVideo(String guid)
    {
        if (null != currentGuid) {
            if (guid.equalsIgnoreCase(currentGuid))
                return true;
            else
                return false;
        }
        return false;
    }

    /**************************************************************************
     * Incoming communication commands
     **************************************************************************/
    // Handle incoming commands
    private void handleCommand(JSONObject body)
    {
        String cmd = SyncMessages.getCmdName(body);
        if(null == cmd)
            return;

        // The remote device is connected
        remoteConnected = true;

        if(cmd.equalsIgnoreCase("hello"))
        {
            Logger.d(TAG, "Received HELLO command");
            sendHello("rsp");
        }
        else
        {
            // Every command except hello wakes the device first, even a name that matches no
            // branch below.
            TvPowerHelper.wakeDevice(screenController.appContext);
            if(cmd.equalsIgnoreCase("start_video"))
            {
                Logger.d(TAG, "Received START VIDEO command: " + body.toString());
                VideoInfo vinfo = MessageJson.parseVideoInfo(body);
                int position = 0;
                String posstr = SyncMessages.getCmdParam(body);
                // An absent or "NONE" parameter means start at 0. A non-numeric value makes
                // Integer.valueOf throw out of this method, unlike the seek branch, which catches
                // it.
                if(null != posstr && !posstr.equalsIgnoreCase("NONE"))
                    position = Integer.valueOf(posstr);
                Logger.d(TAG, "Start position = "+position);

                currentGuid = vinfo.getGUID();

                screenController.startVideo(vinfo, position);
            }
            else if(cmd.equalsIgnoreCase("stop"))
            {
                Logger.d(TAG, "Received STOP command");
                screenController.stopPlayback();
            }
            else if(cmd.equalsIgnoreCase("play"))
            {
                Logger.d(TAG, "Received PLAY command");
                screenController.resumePlayback();
            }
            else if(cmd.equalsIgnoreCase("pause"))
            {
                Logger.d(TAG, "Received PAUSE command");
                screenController.pausePlayback();
            }
            else if(cmd.equalsIgnoreCase("seek"))
            {
                Logger.d(TAG, "Received SEEK command");
                String posstr = SyncMessages.getCmdParam(body);
                if(null != posstr)
                {
                    // A seek with no parameter or "NONE" does nothing. A malformed number is
                    // logged and ignored.
                    if (!posstr.equalsIgnoreCase("NONE"))
                    {
                        int position = 0;
                        try {
                            position = Integer.valueOf(posstr);
                        } catch (NumberFormatException e) {
                            Logger.w(TAG, "Error reading seek position. " + e.getMessage());
                            return;
                        }
                        Logger.d(TAG, "Seek position = "+position);
                        screenController.seekTo(position);
                    }
                }
            }
            else if (cmd.equalsIgnoreCase("status"))
            {
                Logger.d(TAG, "Received STATUS command");
                screenController.reset();
            }
            else if (cmd.equalsIgnoreCase("vol_up"))
            {
                Logger.d(TAG, "Received VOL_UP command");
                screenController.volumeUp();
            }
            else if (cmd.equalsIgnoreCase("vol_down"))
            {
                Logger.d(TAG, "Received VOL_DOWN command");
                screenController.volumeDown();
            }
            else if (cmd.equalsIgnoreCase("mute"))
            {
                Logger.d(TAG, "Received MUTE command");
                screenController.mute();
            }
        }
    }

    /**************************************************************************
     * Outgoing communication commands
     **************************************************************************/

    public void sendStatus(VideoInfo vinfo, VideoStatus vstatus, AdStatus adStatus, ICommandCallback<Boolean> callback)
    {
        // Order matters. The remote filter applies first, then the connection check. Only a null
        // vstatus reports to the callback, and the two earlier returns never call it.
        if(acceptingRemote && !remoteConnected)
        {
            Logger.w(TAG, "Filtering status message: no remote device connected");
            return;
        }

        if(!connected)
        {
            Logger.w(TAG, "Calling send status when isSyncConnected is false!");
            return;
        }

        if (null == vstatus)
        {
            callback.onFailure(new Exception("Null Status"));
            return;
        }

        // Status bodies always use type "upd" and parameter "NONE". Video info and video status
        // are nested under their own keys by MessageJson.
        JSONObject body = SyncMessages.createBodyWithCmd("video", "status", "upd", "NONE");
        body = MessageJson.putVideoInfo(body, vinfo);
        body = MessageJson.putVideoStatus(body, vstatus);
        // Ad status is attached only while an ad status object is supplied.
        if (null != adStatus)
            body = MessageJson.putAdStatus(body, adStatus);

        Logger.v(TAG, "Sending status: " + body.toString());
        syncProcessor.sendMsgWithBody(body, callback);
    }

    public void sendHello(String type)
    {
        if(!connected)
        {
            Logger.w(TAG, "Calling send hello when isSyncConnected is false!");
            return;
        }

        ConfigManager configManager = ConfigManager.getInstance();

        // type is "upd" when announcing after connect and "rsp" when answering a remote hello.
        JSONObject body = SyncMessages.createBodyWithCmd("video", "hello", type, configManager.getDeviceID());

        SyncMessages.HelloStatus status = new SyncMessages.HelloStatus();
        status.id = configManager.getDeviceID();
        status.type = "SCREEN";
        status.vip = "false";
        // When the session reports a video in progress, vip becomes "true" and the session's video
        // info is added to the body.
        if (ScreenController.getInstance().session.isVideoInProgress()) {
            status.vip = "true";
            MessageJson.putVideoInfo(body, ScreenController.getInstance().session.getVideoInfo());
        }
        SyncMessages.addHelloStatus(body, status);

        Logger.d(TAG, "Sending HELLO back with type = "+type);
        syncProcessor.sendMsgWithBody(true, body, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                // Nothing to do
            }

            @Override
            public void onFailure(Throwable e) {
                // A failed send is only logged. Nothing is retried and no state changes.
                Logger.d(TAG, "Could not send HELLO rsp/upd msg");
            }
        });
    }

    /**
     * Mirrors sendHello with command "olleh" and a fixed type "upd". It is sent from cleanup and
     * onAppInBackground, and includes the current video when one is in progress.
     */
    public void sendOlleh()
    {
        if(!connected)
        {
            Logger.w(TAG, "Calling send olleh when isSyncConnected is false!");
            return;
        }

        ConfigManager configManager = ConfigManager.getInstance();

        JSONObject body = SyncMessages.createBodyWithCmd("video", "olleh", "upd", configManager.getDeviceID());

        SyncMessages.HelloStatus status = new SyncMessages.HelloStatus();
        status.id = configManager.getDeviceID();
        status.type = "SCREEN";
        status.vip = "false";
        if (ScreenController.getInstance().session.isVideoInProgress()) {
            status.vip = "true";
            MessageJson.putVideoInfo(body, ScreenController.getInstance().session.getVideoInfo());
        }
        SyncMessages.addHelloStatus(body, status);

        Logger.d(TAG, "Sending OLLEH with vip="+status.vip);
        syncProcessor.sendMsgWithBody(true, body, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                // Nothing to do
            }

            @Override
            public void onFailure(Throwable e) {
                Logger.d(TAG, "Could not send OLLEH msg");
            }
        });
    }

    /**
     * Returns null before start has reached connect, after cleanup, or when the IP lookup failed.
     */
    public SyncProcessor getSyncProcessor()
    {
        return this.syncProcessor;
    }
}
