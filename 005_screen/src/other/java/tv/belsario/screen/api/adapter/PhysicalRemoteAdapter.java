package tv.belsario.screen.api.adapter;

import android.app.Activity;
import android.view.KeyEvent;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * PhysicalRemoteAdapter can be used as a convenience class when applications need to send a key press to the currently visible
 * Activity. The key pressed in this case is equivalent to the key sent from a physical remote.
 *
 * This interacts directly with the KeyEvent dispatching mechanism of Android.
 *
 * If your application needs more control, please use your own subclass of BelsarioPlayerAdapter
 */
public abstract class PhysicalRemoteAdapter extends BelsarioPlayerAdapter {

    /**
     * Turns sender commands into key presses on the visible activity, as if from a physical
     * remote.
     */
    private static final String LOG_TAG = "VZBSDK_PhysicalRemoteAdapter";

    @Override
    public void play() {
        final Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
        Logger.d(LOG_TAG,  "Play command from Sender when visible activity = " + visibleActivity);
        // With no visible activity the command is dropped, not queued.
        if (null != visibleActivity) {
            // runOnUiThread runs at once on the UI thread and posts otherwise. Dispatch can
            // therefore happen after this method returns.
            visibleActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only ACTION_DOWN is sent, with no matching ACTION_UP. Play and pause send
                    // dedicated keys, so the result does not depend on the current player state.
                    KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
                    // Fire and forget, its assumed the app handles it gracefully.
                    visibleActivity.dispatchKeyEvent(k);
                }
            });
        }
    }

    @Override
    public void pause() {
        final Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
        Logger.d(LOG_TAG,  "Pause command from Sender when visible activity = " + visibleActivity);
        if (null != visibleActivity) {
            visibleActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
                    // Fire and forget, its assumed the app handles it gracefully.
                    visibleActivity.dispatchKeyEvent(k);
                }
            });
        }
    }

    @Override
    public void skipNext() {
        final Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
        if (null != visibleActivity) {
            visibleActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skip next maps to next track; skip previous maps to previous track.
                    KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                    // Fire and forget, its assumed the app handles it gracefully.
                    visibleActivity.dispatchKeyEvent(k);
                }
            });
        }
        // The base implementation always runs, even with no visible activity. Off the UI thread it
        // may run before the posted key event.
        super.skipNext();
    }

    @Override
    public void skipPrev() {
        final Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
        if (null != visibleActivity) {
            visibleActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    // Fire and forget, its assumed the app handles it gracefully.
                    visibleActivity.dispatchKeyEvent(k);
                }
            });
        }
        super.skipPrev();
    }

}
