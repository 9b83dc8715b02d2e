/*
 * Sets up the Android TV screen controller as a Cast receiver. After configuration it builds the
 * sync client, initializes CastReceiverContext, registers the event, load and media command
 * callbacks, and creates the metrics dispatcher before running the base setup. A sender connection
 * first opens the sync channel through postConnect, and only on success reaches the base
 * controller and the metrics dispatcher; a disconnection tears down the sync side and notifies
 * both right away. The Cast receiver is started when the app comes to the foreground and stopped
 * when it goes to the background.
 */
package tv.belsario.screen.model.atv;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.tv.CastReceiverContext;
import com.google.android.gms.cast.tv.media.MediaManager;

import org.json.JSONObject;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.controller.screen.base.BaseScreenController;
import tv.belsario.screen.model.atv.callbacks.ATVEventCallbackImpl;
import tv.belsario.screen.model.atv.callbacks.ATVMediaCommandCallbackImpl;
import tv.belsario.screen.model.atv.callbacks.ATVMediaLoadCommandCallbackImpl;
import tv.belsario.screen.model.sync.factory.SyncClientFactory;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.BelsarioError;

public class ATVController extends BaseScreenController {
  private static final String LOG_TAG = "VZBSDK_ATVController";

  private ATVMetricsDispatcher metricsDispatcher;
  
  @Override
  public void initPostConfig() {
    Log.v(LOG_TAG, "Creating SyncClient");
    // Must come before initCastReceiverContext, because the load and command callbacks take the
    // syncClient reference at construction and would otherwise keep whatever the field held then.
    syncClient = new SyncClientFactory().create(application, "android_tv");

    initCastReceiverContext(application);
    
    // The dispatcher subscribes to app state changes in its constructor; the sender callbacks read
    // this field only when an event arrives.
    metricsDispatcher = new ATVMetricsDispatcher();

    super.initPostConfig();
    
  }
  
  private void initCastReceiverContext(Context context) {    
    Log.v(LOG_TAG, "Initializing CastReceiverContext");
    // initInstance must run before any getInstance call below.
    CastReceiverContext.initInstance(context);

    Log.v(LOG_TAG, "Registering for EventCallback");
    ATVEventCallbackImpl atvEventCallbackImpl = new ATVEventCallbackImpl(new SenderConnectionCallback() {
      @Override
      public void onSenderConnected(@NonNull JSONObject senderInfo) {
        Log.v(LOG_TAG, "onSenderConnected do post connect processing " + syncClient);
        final SyncChannelConfig channelConfig = SyncChannelConfigFactory.createGoogleTVCastChannelConfig();
        // Success is reported asynchronously, and the base controller and metrics hear of the
        // sender only from onConnectionSuccess, so a failed channel leaves them unaware of that
        // sender.
        syncClient.postConnect(channelConfig, "", false, new IChannelProvider.IChannelStatusCallback() {
          @Override
          public void onConnectionSuccess() {
            ATVController.super.onSenderConnected(senderInfo);
            metricsDispatcher.onSenderConnected(senderInfo);

            Log.i(LOG_TAG, "onSenderConnectionSuccess");
          }

          @Override
          public void onConnectionFailure(BelsarioError error) {
            // Channel failure and channel disconnection are only logged.
            Log.i(LOG_TAG, "onSenderConnectionFailure " + error);
          }

          public void onDisconnection(BelsarioError error) {
            Log.i(LOG_TAG, "onSenderDisconnection " + error);
          }
        });
      }

      @Override
      public void onSenderDisconnected(@NonNull JSONObject senderInfo) {
        Log.i(LOG_TAG, "onSenderDisconnected");

        // Disconnect waits for no channel result; the sync side is torn down before the base
        // controller and metrics are told.
        syncClient.postDisconnect();
        
        ATVController.super.onSenderDisconnected(senderInfo);
        metricsDispatcher.onSenderDisconnected(senderInfo);
      }
    });
    
    CastReceiverContext
        .getInstance()
        .registerEventCallback(atvEventCallbackImpl);

    ATVMediaLoadCommandCallbackImpl atvMediaLoadCommandCallbackImpl = new ATVMediaLoadCommandCallbackImpl(syncClient);
    MediaManager mediaManager = CastReceiverContext.getInstance().getMediaManager();
    Log.v(LOG_TAG, "Registering for MediaLoadCommandCallback " + mediaManager);
    // Both media callbacks share the same sync client instance.
    mediaManager.setMediaLoadCommandCallback(atvMediaLoadCommandCallbackImpl);
    mediaManager.setMediaCommandCallback(new ATVMediaCommandCallbackImpl(syncClient));
  }

  @Override
  public void onForeground() {
    super.onForeground();
    Log.v(LOG_TAG, "onForeground - Starting CastReceiverContext");
    // The receiver runs while the app is in the foreground and is stopped in onBackground once it
    // leaves.
    CastReceiverContext.getInstance().start();
  }

  @Override
  public void onBackground() {
    super.onBackground();
    Log.v(LOG_TAG, "onStop - Stopping CastReceiverContext");
    CastReceiverContext.getInstance().stop();
  }
}
