package tv.belsario.screen.api.adapter;

import android.app.Activity;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * An interface class that provides the callbacks the SDK invokes on the application.
 *
 * onStart is invoked with the video to start and the position to start from.
 *
 */

public interface IAppAdapter {

    /**
     * Invoked when the first sender joins the screen.
     */
    void onSendersActive();

    /**
     * Invoked when the last sender leaves the screen.
     */
    void onSendersInactive();

    /**
     * Asks the app to start video at position milliseconds, with the activity visible at that
     * moment (or null).
     */
    void start(Activity activity, VideoInfo video, int position);

    /**
     * Asks the app to start videoInfo at resumeMs milliseconds.
     */
    void onStart(@NonNull VideoInfo videoInfo, long resumeMs);

    /**
     * Invoked with a custom event.
     * @param customEvent - the event, cannot be null
     */
    void onEvent(@NonNull CustomEvent customEvent);

}
