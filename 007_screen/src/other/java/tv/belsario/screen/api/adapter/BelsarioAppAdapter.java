/*
 * Receives app-level start and event messages and turns them into overridable callbacks whose
 * default bodies only log. start calls the int onStart first and then the long onStart with the
 * same position widened to long. A subclass that overrides either overload, or both, is therefore
 * invoked, and overriding both means two calls per start.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;

import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.utils.Logger;

public class BelsarioAppAdapter implements IAppAdapter {

    private static final String LOG_TAG = "VZBSDK_AppAdapter";

    @Override
    @Deprecated
    public void start(final Activity currentActivity, final VideoInfo videoInfo, final int streamPosition) {
        // videoInfo must not be null, since toString is called on it before either callback runs.
        Logger.i(LOG_TAG, "Received start message = " + videoInfo.toString());

        // Call the API marked as deprecated which accepts integers for backward compatibility
        onStart(videoInfo, streamPosition);
        onStart(videoInfo, (long)streamPosition);
    }

    @Deprecated
    public void onStart(final VideoInfo videoInfo, int streamPosition) {
        Logger.i(LOG_TAG, "Invoked onStart with video = " + videoInfo.toString());
    }

    public void onStart(final VideoInfo videoInfo, long streamPositionInMillis) {
        Logger.i(LOG_TAG, "Invoked onStart with video = " + videoInfo.toString() + " and position = " + streamPositionInMillis + " milli seconds");
    }

    public void onEvent(final CustomEvent customEvent) {
        Logger.i(LOG_TAG, "Invoked onEvent with event = " + customEvent.toString());
    }

}
