/*
 * Implements each app callback by only logging it. start fans out to both onStart overloads, so a
 * subclass that overrides either form is still reached.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.utils.Logger;

public class BelsarioAppAdapter implements IAppAdapter {

    private static final String TAG = "VZBSDK_AppAdapter";

    @Override
    public void onSendersActive() {
        Logger.i(TAG, "onSendersActive");
    }

    @Override
    public void onSendersInactive() {
        Logger.i(TAG, "onSendersInactive");
    }

    @Deprecated
    @Override
    public void start(Activity activity, VideoInfo video, int position) {
        Logger.i(TAG, "Received start message = " + video.toString());
        onStart(video, position);
        onStart(video, (long) position);
    }

    @Deprecated
    public void onStart(VideoInfo video, int position) {
        Logger.i(TAG, "Invoked onStart with video = " + video.toString());
    }

    public void onStart(VideoInfo video, long positionInMillis) {
        Logger.i(TAG, "Invoked onStart with video = " + video.toString() + " and position = " + positionInMillis + " milli seconds");
    }

    @Override
    public void onEvent(@NonNull CustomEvent event) {
        Logger.i(TAG, "Invoked onEvent with event = " + event.toString());
    }
    
}
