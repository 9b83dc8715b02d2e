/*
 * Turns remote commands into media key events dispatched to the activity held by the parent
 * adapter, then passes each command on to the superclass. Each key is dispatched through
 * runOnUiThread, which runs it at once when called on the UI thread and otherwise queues it, so
 * the superclass call may finish before the key is delivered. stop is the only command that sends
 * both a down and an up event, using the back key. stop(int) and seek are not overridden here.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;
import android.view.KeyEvent;

public class PhysicalRemoteAdapterWithStop extends BasePhysicalRemoteAdapter {

    public PhysicalRemoteAdapterWithStop() {
        super();
    }

    public PhysicalRemoteAdapterWithStop(VZBAdapter adapter) {
        super(adapter);
    }


    @Override
    public void play(){
        // With no activity, no key is sent, but super.play() still runs.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // play and pause send dedicated play and pause keys, so the result does not
                    // depend on the player's current state.
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
                    activity.dispatchKeyEvent(event);
                }
            });
        }

        super.play();
    }

    @Override
    public void pause(){
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
                    activity.dispatchKeyEvent(event);
                }
            });
        }

        super.pause();
    }

    @Override
    public void skipNext(){
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Skipping is mapped to the next-track key.
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                    activity.dispatchKeyEvent(event);
                }
            });
        }

        super.skipNext();
    }

    @Override
    public void skipPrev(){
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    activity.dispatchKeyEvent(event);
                }
            });
        }

        super.skipPrev();
    }

    @Override
    public void stop() {
        // Reads the weak reference directly instead of calling getActivity(); a cleared reference
        // and one never set both lead to the no-activity branch.
        Activity activity = null;
        // A missing activity returns early here, after super.stop() has been called.
        if (mActivityRef != null) {
            activity = mActivityRef.get();
        }
        if (activity == null) {
            //Without an activity, the back key cannot be dispatched
            super.stop();
            return;
        }
        final Activity targetActivity = activity;
        // Back down and back up are sent together in one runnable, so the activity receives a
        // complete key press.
        targetActivity.runOnUiThread(new Runnable() {
            public void run() {
                KeyEvent backDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                targetActivity.dispatchKeyEvent(backDown);

                KeyEvent backUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                targetActivity.dispatchKeyEvent(backUp);
            }
        });

        // Runs whether or not the posted back keys have been delivered yet.
        super.stop();
    }
}
