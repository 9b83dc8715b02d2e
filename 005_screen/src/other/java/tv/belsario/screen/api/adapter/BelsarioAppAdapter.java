package tv.belsario.screen.api.adapter;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.utils.Logger;

/**
 *
 * This class provides a default implementation of the callback listener that only logs the callbacks.
 *
 * Note: Extend this class and override the callbacks to handle them in the app.
 */

public class BelsarioAppAdapter implements IAppAdapter {

    private static final String LOG_TAG = "VZBSDK_AppAdapter";

    /**
     * Default only logs; override to start playback. videoInfo must be non-null because it is
     * dereferenced for the log.
     */
    @Override
    public void onStart(@NonNull VideoInfo videoInfo, long resumeMs) {
        Logger.i(LOG_TAG, "Invoked onStart with video = " + videoInfo.toShortInlineString() + " at position " + resumeMs);
    }

    @Override
    public void onEvent(@NonNull CustomEvent customEvent) {
        Logger.i(LOG_TAG, "Invoked onEvent with event = " + customEvent);
    }
}
