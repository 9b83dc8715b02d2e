package tv.belsario.example;

import android.util.Log;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * Logs what the SDK tells the app; a real app would start the video here.
 */
public class ExampleAppAdapter extends BelsarioAppAdapter {

    private static final String TAG = "BelsarioExample";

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
    }

    @Override
    public void onEvent(@NonNull CustomEvent event) {
        Log.i(TAG, "event " + event.getEventType() + " " + event.getEventData());
    }
}
