/*
 * Handles Cast load requests by converting the MediaLoadRequestData into the app's VideoInfo with
 * GCTVConverter, starting playback through the sync client at the request's current time, and then
 * publishing the load in the Cast media status. The work runs inside a Tasks.call task, and every
 * return path yields the original request as the task's result, whether the load was started or
 * skipped.
 */
package tv.belsario.screen.model.atv.callbacks;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.tv.CastReceiverContext;
import com.google.android.gms.cast.tv.media.MediaLoadCommandCallback;
import com.google.android.gms.cast.tv.media.MediaManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.model.sync.base.BaseReceiverSyncClient;
import tv.belsario.screen.model.sync.implementations.atv.GCTVConverter;
import tv.belsario.utils.Logger;

@SuppressLint("LongLogTag")
public class ATVMediaLoadCommandCallbackImpl extends MediaLoadCommandCallback {
  private static final String LOG_TAG = "VZBSDK_ATVMediaLoadCommandCallback";
  
  private BaseReceiverSyncClient syncClient;
  
  public ATVMediaLoadCommandCallbackImpl(BaseReceiverSyncClient syncClient) {
    this.syncClient = syncClient;
  }
  
  @NonNull
  @Override
  public Task<MediaLoadRequestData> onLoad(String senderId, @NonNull MediaLoadRequestData request) {
    Log.i(LOG_TAG, "onLoad request from sender " + senderId);

    return Tasks.call(new Callable<MediaLoadRequestData>() {
      @Override
      public MediaLoadRequestData call() throws Exception {
        // Without a sync client, or when conversion gives null, the request is still returned as
        // loaded, but nothing starts and no media status is broadcast.
        if (null == syncClient) {
          Logger.w(LOG_TAG, "Ignoring start, sync client is not set!");
          return request;
        }
        GCTVConverter gctvConverter = new GCTVConverter();
        VideoInfo videoInfo = gctvConverter.mediaLoadRequestToVideoinfo(request);
        
        if (null == videoInfo) {
          Logger.w(LOG_TAG, "Ignoring start, video info is null");
          return request;
        }
        
        Log.i(LOG_TAG, "Start video with " + videoInfo.toShortInlineString());
        
        syncClient.onStart(videoInfo, request.getCurrentTime());

        // Broadcast the MediaStatus for the loaded media
        MediaManager mediaManager = CastReceiverContext.getInstance().getMediaManager();
        // setDataFromLoad must come before broadcastMediaStatus so senders receive a status
        // describing the newly loaded media.
        mediaManager.setDataFromLoad(request);
        mediaManager.broadcastMediaStatus();

        return request;
      }
    });
  }
}
