/*
 * Receives the SDK's callbacks for the host app. Sender activity changes and custom events are
 * only logged, while onStart hands the video and its start position, with the stored context, to
 * ExamplePlayer.play, which builds a new player for it.
 */
package tv.belsario.example;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * Logs what the SDK tells the app and plays the videos the phone starts on ExamplePlayer.
 */
public class ExampleAppAdapter extends BelsarioAppAdapter {

    private static final String TAG = "BelsarioExample";

    /**
     * Kept for onStart, because ExamplePlayer.play needs a Context to build its media session and
     * volume controller.
     */
    private final Context context;

    public ExampleAppAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onSendersActive() {
        Log.i(TAG, "senders active");
    }

    @Override
    public void onSendersInactive() {
        Log.i(TAG, "senders inactive");
    }

    @Override
    public void onStart(VideoInfo video, long positionInMillis) {
        Log.i(TAG, "start " + video.getGUID() + " \"" + video.getTitle() + "\" at " + positionInMillis + " ms");
        ExamplePlayer.play(context, video, positionInMillis);
    }

    @Override
    public void onEvent(@NonNull CustomEvent event) {
        Log.i(TAG, "event " + event.getEventType() + " " + event.getEventData());
    }
}
