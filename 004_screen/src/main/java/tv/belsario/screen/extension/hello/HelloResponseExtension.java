/*
 * Answers HELLO requests from senders on behalf of a sync receiver client that it wraps. Every
 * incoming message first goes to the wrapped client. A HelloMessage whose type is "req" (in any
 * case) then triggers a HelloMessage reply of type "rsp". When a video or an ad is in progress,
 * the reply also carries the current VideoInfo details.
 */
package tv.belsario.screen.extension.hello;

import androidx.annotation.NonNull;

import tv.belsario.screen.sync.receiver.BaseSyncReceiverClient;
import tv.belsario.screen.sync.decorator.SyncReceiverClientDecorator;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Logger;

public class HelloResponseExtension extends SyncReceiverClientDecorator {

    private static final String TAG = "VZBSDK_HelloResponseExtension";

    public HelloResponseExtension(@NonNull BaseSyncReceiverClient syncClient) {
        super(syncClient);
    }

    /**
     * Copies the GUID, video URL, title, subtitle, description, image URL and live flag from
     * getVideoInfo() into the message. When an ad is playing but no VideoInfo is set, it logs a
     * warning and leaves those fields empty, so the message is still sent marked as in progress.
     */
    private void populateVideoInfo(HelloMessage helloMessage) {

        if (getVideoInfo() == null) {
            Logger.w(TAG, "No VideoInfo found while the video is playing");
            return;
        }

        helloMessage.setGUID(getVideoInfo().getGUID());
        helloMessage.setVideoURL(getVideoInfo().getVideoURL());
        helloMessage.setTitle(getVideoInfo().getTitle());
        helloMessage.setSubTitle(getVideoInfo().getSubtitle());
        helloMessage.setVideoDescription(getVideoInfo().getDescription());
        helloMessage.setImageURL(getVideoInfo().getImageURL());
        helloMessage.setIsLive(getVideoInfo().isLive());

    }

    @Override
    public void onReceive(SyncMessage message) {
        // The wrapped client handles the message first, so adding this reply does not stop the
        // message from reaching the rest of the chain.
        super.onReceive(message);

        // The check compares the exact class rather than using instanceof, so a subclass of
        // HelloMessage never triggers a reply.
        if (message.getClass().equals(HelloMessage.class) &&
                message.getType().equalsIgnoreCase("req")) {
            sayHello("rsp");
        }

    }

    @Override
    public void sayHello(String messageType) {

        HelloMessage helloMessage = new HelloMessage();
        helloMessage.setType(messageType);

        // Only while a video is set through setPlayerAdapter, or isAdPlaying() is true, is the
        // message marked as in progress and filled from the current VideoInfo; otherwise only the
        // type is set.
        if (isAdPlaying() || getVideoInfo() != null) {
            helloMessage.setVideoInProgress(true);
            populateVideoInfo(helloMessage);
        }

        send(helloMessage, null);

        Logger.d(TAG, String.format("[%s] Sent HELLO message %s", HelloResponseExtension.class.getSimpleName(), helloMessage));
    }

}
