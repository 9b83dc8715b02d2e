/*
 * Turns sender commands into media key events dispatched to whichever activity AppStateMonitor
 * reports as visible, running each dispatch through that activity's runOnUiThread. Play and pause
 * end early when no activity is visible. Skip next and skip previous send their key only when an
 * activity is visible, and in every case they then call the base adapter's handler as well.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;
import android.view.KeyEvent;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * This class is derived from BelsarioPlayerAdapter which implements physical remote events
 */
public abstract class PhysicalRemoteAdapter extends BelsarioPlayerAdapter {

    private static final String LOG_TAG = "VZBSDK_PhysicalRemoteAdapter";

    @Override
    public void play() {
        // Looked up at call time, so the key goes to the activity on screen right now; with none
        // visible, the command is dropped.
        final Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
        Logger.d(LOG_TAG, "Play command from Sender when visible activity = " + visibleActivity);
        if (visibleActivity == null) {
            return;
        }
        // runOnUiThread runs the dispatch immediately when already on the UI thread and otherwise
        // posts it to that thread's queue.
        visibleActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only an ACTION_DOWN event is built and dispatched, with no matching ACTION_UP.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
                visibleActivity.dispatchKeyEvent(keyEvent);
            }
        });
    }

    @Override
    public void pause() {
        final Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
        Logger.d(LOG_TAG, "Pause command from Sender when visible activity = " + visibleActivity);
        if (visibleActivity == null) {
            return;
        }
        visibleActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
                visibleActivity.dispatchKeyEvent(keyEvent);
            }
        });
    }

    @Override
    public void skipNext() {
        // Send key event to the visible activity
        final Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
        Logger.d(LOG_TAG, "Skip Next command from Sender when visible activity = " + visibleActivity);
        // Unlike play and pause, a missing activity does not end the method, so the base skipNext
        // below still runs.
        if (visibleActivity != null) {
            visibleActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                    visibleActivity.dispatchKeyEvent(keyEvent);
                }
            });
        }
        // Let the base adapter handle the command as well
        super.skipNext();
    }

    @Override
    public void skipPrev() {
        // Send key event to the visible activity
        final Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
        Logger.d(LOG_TAG, "Skip Prev command from Sender when visible activity = " + visibleActivity);
        // As with skip next, the key is sent only when an activity is visible, while the base
        // skipPrev runs either way.
        if (visibleActivity != null) {
            visibleActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    visibleActivity.dispatchKeyEvent(keyEvent);
                }
            });
        }
        // Let the base adapter handle the command as well
        super.skipPrev();
    }
}
