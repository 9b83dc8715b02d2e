package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.tv.CastReceiverContext;
import com.google.android.gms.cast.tv.media.MediaLoadCommandCallback;
import com.google.android.gms.cast.tv.media.MediaManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import tv.belsario.sync.message.StartMessage;
import tv.belsario.utils.Logger;

/**
 * Turns a Cast load request into a START_VIDEO message at the requested position, received by the
 * sync client as if a sender had sent it, then publishes the loaded media as the media status.
 */
public class ATVMediaLoadCommandCallback extends MediaLoadCommandCallback {

    public static final String TAG = "VZBSDK_ATVMediaLoadCommandCallback";

    public final BaseSyncReceiverClient2 syncClient;

    public ATVMediaLoadCommandCallback(BaseSyncReceiverClient2 syncClient) {
        this.syncClient = syncClient;
    }

    @Override
    public Task<MediaLoadRequestData> onLoad(String senderId, @NonNull MediaLoadRequestData request) {
        Logger.i(TAG, "onLoad request from sender " + senderId);
        if (request.getMediaInfo() == null) {
            Logger.w(TAG, "Ignoring load, the request has no media info");
            return Tasks.forResult(request);
        }

        StartMessage startMessage = new StartMessage(request.getCurrentTime());
        new VideoInfoMessageSender().sendMediaInfo(startMessage, request.getMediaInfo());
        syncClient.onReceive(startMessage);

        MediaManager mediaManager = CastReceiverContext.getInstance().getMediaManager();
        mediaManager.setDataFromLoad(request);
        mediaManager.broadcastMediaStatus();
        return Tasks.forResult(request);
    }
}
