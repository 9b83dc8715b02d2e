package tv.belsario.screen.api.adapter;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * This is a derivative of {@link BasePhysicalRemoteAdapter}.  Use this if
 * your activity expects a <code>KeyEvent.KEYCODE_BACK</code> to dismiss your
 * playback screen.
 *
 */
public class PhysicalRemoteAdapterWithStop extends BasePhysicalRemoteAdapter {

	public PhysicalRemoteAdapterWithStop() {
		super();
	}

	public PhysicalRemoteAdapterWithStop(VZBAdapter adapter) {
		super(adapter);
	}
	
	@Override
	public void play() {
		// Key events are dispatched on the UI thread. When called off that thread they are posted,
		// so super.play() may run before the key is delivered.
		final Activity activity = getActivity();
		if (null != activity) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only ACTION_DOWN is sent. Play and pause send dedicated PLAY and PAUSE keys,
					// so neither depends on the current state.
					KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
					activity.dispatchKeyEvent(k);			
				}
			});
		}
		super.play();
	}

	@Override
	public void pause() {
		final Activity activity = getActivity();
		if (null != activity) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
					activity.dispatchKeyEvent(k);			
				}
			});
		}
		super.pause();
	}
	
	@Override
	public void skipNext() {
		final Activity activity = getActivity();
		if (null != activity) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
					activity.dispatchKeyEvent(k);			
				}
			});
		}
		super.skipNext();
	}

	@Override
	public void skipPrev() {
		final Activity activity = getActivity();
		if (null != activity) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
					activity.dispatchKeyEvent(k);			
				}
			});
		}
		super.skipPrev();
	}
	
	@Override
	public void stop() {
		// When no activity is held no key is sent, but super.stop() is still called.
		final Activity activity = null != mActivityRef ? mActivityRef.get() : null;
		
		if (null != activity)
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// BACK is sent as a full press, DOWN then UP, to dismiss the playback screen.
				KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				activity.dispatchKeyEvent(k);
				k = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);				
				activity.dispatchKeyEvent(k);						
			}
		});
		super.stop();
	}	
}
