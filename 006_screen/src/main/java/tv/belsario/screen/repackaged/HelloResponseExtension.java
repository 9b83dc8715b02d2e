package tv.belsario.screen.repackaged;

import android.content.Context;

import androidx.annotation.NonNull;

import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Logger;

/**
 * This class is responsible for handling all incoming hello requests from the
 * sender. It sends a response back with the transport type of 'rsp', filled
 * with the current video information when a video is in progress.
 */
public class HelloResponseExtension extends SyncReceiverExtension {

    public static final String LOG_TAG = "VZBSDK_HelloResponseExtension";

    /**
     * Constructor. Binds to context and receiver
     *
     * @param context  the context.
     * @param receiver  the receiver.
     */
    public HelloResponseExtension(@NonNull Context context, @NonNull BaseSyncReceiverClient2 receiver) {
        super(context, receiver);

    }

    @Override
    public void onReceive(SyncMessage syncMessage) {
        // The parent handling runs first for every message, hello or not.
        super.onReceive(syncMessage);

        // Only an exact HelloMessage class matches, so subclasses are not answered. "req" is
        // compared ignoring case, and a "rsp" arriving here gets no reply.
        if (syncMessage.getClass().equals(HelloMessage.class) && syncMessage.getType().equalsIgnoreCase("req")) {
            sendHelloResponse("rsp");
        }
    }

    /**
     * Sends a hello response message back to the sender informing it of video
     * presence and the current video data.
     *
     * @param transportType Possible values are 'req' or 'rsp'.
     */
    public final void sendHelloResponse(String transportType) {
        HelloMessage helloResponseMessage = new HelloMessage();
        helloResponseMessage.setType(transportType);

        // populate the video presence and video data if
        // there's video currently playing
        if (isAdPlaying()) {
            // Video fields are filled only when isAdPlaying() returns true. Otherwise the response
            // carries just its type.
            helloResponseMessage.setVideoInProgress(true);
            populateHelloMessage(helloResponseMessage);
        }

        // send the message
        send(helloResponseMessage, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent HELLO message %s", this.getClass().getSimpleName(), helloResponseMessage));
    }

    /**
     * If there is video active, populate the hello response message with
     * the current video data.
     */
    public final void populateHelloMessage(HelloMessage helloMessage) {
        // Validate that we have valid videoInfo before using it
        if (getVideoInfo() == null) {
            // The response is still sent with video-in-progress set, but with no video fields.
            Logger.w(LOG_TAG, "No VideoInfo found while the video is playing");
            return;
        }

        // Populate message using videoInfo
        helloMessage.setGUID(getVideoInfo().getGUID());
        helloMessage.setVideoURL(getVideoInfo().getVideoURL());
        helloMessage.setTitle(getVideoInfo().getTitle());
        helloMessage.setSubTitle(getVideoInfo().getSubtitle());
        helloMessage.setVideoDescription(getVideoInfo().getDescription());
        helloMessage.setImageURL(getVideoInfo().getImageURL());
        helloMessage.setIsLive(getVideoInfo().isLive());

        // Tracks are not sent in the hello response
    }
}
