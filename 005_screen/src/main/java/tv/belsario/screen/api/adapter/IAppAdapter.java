package tv.belsario.screen.api.adapter;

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
     * Asks the app to start videoInfo at resumeMs milliseconds.
     */
    void onStart(@NonNull VideoInfo videoInfo, long resumeMs);

    /**
     * Invoked with a custom event.
     * @param customEvent - the event, cannot be null
     */
    void onEvent(@NonNull CustomEvent customEvent);

}
