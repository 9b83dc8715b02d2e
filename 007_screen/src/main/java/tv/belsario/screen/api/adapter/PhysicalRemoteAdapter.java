/*
 * Turns play, pause and stop commands into key events dispatched to a weakly held Android
 * activity, then passes each command on to the base adapter. Keys are only sent after setActivity
 * and until removeActivity or garbage collection empties the reference. Dispatch is posted with
 * runOnUiThread, so the super call can run before the key reaches the activity when called off the
 * UI thread.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

public class PhysicalRemoteAdapter extends BasePhysicalRemoteAdapter
{
    /**
     * Weak so this adapter does not keep a finished activity alive; null until setActivity is
     * first called.
     */
    private WeakReference<Activity> mActivityRef;

    public PhysicalRemoteAdapter() {}

    public PhysicalRemoteAdapter(VZBAdapter base) {
        super(base);
    }

    public void setActivity(Activity activity) {

        // Clears any earlier reference before replacing it.
        removeActivity();
        mActivityRef = new WeakReference<Activity>(activity);

    }

    public void removeActivity() {
        if (mActivityRef != null) {
            // The field stays non-null, but get() now returns null, so the command methods skip
            // dispatch.
            mActivityRef.clear();
        }
    }

    @Override
    public void play() {

        // With no activity set, or once it has been collected, nothing is sent, but base is still
        // called.
        if (null != mActivityRef && null != mActivityRef.get()) {
            mActivityRef.get().runOnUiThread(new Runnable() {
                public void run() {
                    // Play and pause send dedicated play and pause keys, so the effect does not
                    // depend on the player's current state.
                    KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
                    // Read again because the activity may be collected between posting and
                    // running.
                    Activity activity = mActivityRef.get();
                    if (null != activity) {
                        activity.dispatchKeyEvent(k);
                    }
                }
            });
        }

        super.play();
    }

    @Override
    public void pause() {

        if (null != mActivityRef && null != mActivityRef.get()) {
            mActivityRef.get().runOnUiThread(new Runnable() {
                public void run() {
                    KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
                    Activity activity = mActivityRef.get();
                    if (null != activity) {
                        activity.dispatchKeyEvent(k);
                    }
                }
            });
        }

        super.pause();
    }

    @Override
    public void stop() {

        if (null != mActivityRef && null != mActivityRef.get()) {
            mActivityRef.get().runOnUiThread(new Runnable() {
                public void run() {

                    Activity activity = mActivityRef.get();
                    if (null != activity) {
                        // Stop sends a full Back press, down then up, while play and pause send
                        // only a key-down.
                        KeyEvent backDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                        activity.dispatchKeyEvent(backDown);
                        KeyEvent backUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                        activity.dispatchKeyEvent(backUp);
                    }
                }
            });
        }

        super.stop();
    }
}
