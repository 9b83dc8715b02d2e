package tv.belsario.screen.api.adapter;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Simulates remote-control key presses on the activity, then runs the superclass handling of the
 * same command.
 */
public class PhysicalRemoteAdapterWithStop extends BasePhysicalRemoteAdapter {

    public PhysicalRemoteAdapterWithStop() {
        super();
    }

    public PhysicalRemoteAdapterWithStop(VZBAdapter adapter) {
        super(adapter);
    }


    @Override
    public void play(){
        // The key event is posted to the UI thread, so super.play() below may run before the key
        // is delivered. Only ACTION_DOWN is sent.
        final Activity activity1 = getActivity();
        if (activity1 != null) {
            activity1.runOnUiThread(new Runnable() {
                public void run() {
                    // play and pause send dedicated play and pause keys, so the result does not
                    // depend on the player's current state.
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
                    activity1.dispatchKeyEvent(event);
                }
            });
        }

        super.play();
    }

    @Override
    public void pause(){
        final Activity activity1 = getActivity();
        if (activity1 != null) {
            activity1.runOnUiThread(new Runnable() {
                public void run() {
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
                    activity1.dispatchKeyEvent(event);
                }
            });
        }

        super.pause();
    }

    @Override
    public void skipNext(){
        final Activity activity1 = getActivity();
        if (activity1 != null) {
            activity1.runOnUiThread(new Runnable() {
                public void run() {
                    // Skipping is mapped to the next-track key.
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                    activity1.dispatchKeyEvent(event);
                }
            });
        }

        super.skipNext();
    }

    @Override
    public void skipPrev(){
        final Activity activity1 = getActivity();
        if (activity1 != null) {
            activity1.runOnUiThread(new Runnable() {
                public void run() {
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    activity1.dispatchKeyEvent(event);
                }
            });
        }

        super.skipPrev();
    }

    @Override
    public void stop() {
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
        final Activity activity1 = activity;
        activity1.runOnUiThread(new Runnable() {
            public void run() {
                // Back is sent as a full down/up pair, while the media keys above send only the
                // down event.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                activity1.dispatchKeyEvent(event);

                KeyEvent event2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                activity1.dispatchKeyEvent(event2);
            }
        });

        super.stop();
    }
}
