package tv.belsario.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.controller.PowerRuleActions;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.utils.Logger;

/** 
 * This activity handles the launch intents of the App.
 */
public class LauncherActivity extends Activity {

	private static final String TAG = LauncherActivity.class.getSimpleName();

	/**
	 * At most one of these two flags is true; only launchVideoPlayer and launchHome set them, and
	 * launchDefault reads them to decide where a plain resume goes.
	 */
	private boolean playerScreenShown = false;
	private boolean homeScreenShown = false;
	private boolean newIntentReceived = false;

	// Supported params
	public static final String EXTRA_VIDEO_INFO = "tv.belsario.launcher.video_info";
	public static final String EXTRA_VIDEO_POSITION = "tv.belsario.launcher.video_position";
	/**
	 * Written into the current intent once it has been handled, so a later onResume with the same
	 * intent takes the default path instead of relaunching.
	 */
	public static final String EXTRA_DUPLICATE = "tv.belsario.launcher.duplicate";
	public static final String APP_ID_PARAM = "vzb_receiver_app_id";

	/**
	 * Lifecyclecallbacks
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.v(TAG, "In OnCreate");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Logger.v(TAG, "OnNewIntent");

		newIntentReceived = true;
		// onResume reads getIntent(), so without this it would keep seeing the intent that created
		// the activity.
		setIntent(intent);
	}

	/**
	 * Each extras path returns after handling; only an intent with no extras reaches the
	 * newIntentReceived and default checks.
	 */
	protected void onResume() {
		super.onResume();

		Logger.v(TAG, "OnResume");

		// Wake the device each time we return to this screen
		PowerRuleActions.keepScreenOn(getApplicationContext());

		Intent intent = getIntent();
		Bundle params = intent.getExtras();
		String action = intent.getAction();

		// If we have the extras bundle, start processing the launch intent
		if (null != params) {

			final Set<String> keys = params.keySet();
			Object value = null;
			for(String key : keys) {
				value = params.get(key);
				Logger.d(TAG, String.format("Intent extras: %s %s (%s)", key, String.valueOf(value), (null != value) ? value.getClass().getName() : "null"));
			}

			// The intent was already handled, so don't process it again
			if (null != params.getString(EXTRA_DUPLICATE)) {
				Logger.d(TAG, "Performing default launch (saw duplicate intent though)");
				launchDefault();
				return;
			}

			// App launch via DIAL

			String dialParams = params.getString("com.amazon.extra.DIAL_PARAM");

			if (null != dialParams) {
				Logger.d(TAG, "Performing DIAL launch");
				// Set the receiver app id if any
				Bundle bundle = parseDialParams(dialParams, params);
				// Marked before launching so a resume with this same intent is treated as a
				// duplicate.
				getIntent().putExtra(EXTRA_DUPLICATE, "true");
				launchHome(bundle);
				return;
			}

			// App launch with a video info extra

			VideoInfo video = params.getParcelable(EXTRA_VIDEO_INFO);
			if (null != video) {
				Logger.d(TAG, "Performing video launch");
				int position = getIntent().getIntExtra(EXTRA_VIDEO_POSITION, 0);
				getIntent().putExtra(EXTRA_DUPLICATE, "true");
				launchVideoPlayer(video, position);
				return;
			}

			// App launch via Amazon launch sources

			if ((null != action) && action.equals("tv.belsario.screen.PLAY")) {

				String guid = params.getString("guid");
				if (null != guid) {
					Logger.d(TAG, "Performing Amazon deeplink launch");
					getIntent().putExtra(EXTRA_DUPLICATE, "true");
					VideoInfo videoFromDeeplink = new VideoInfo(guid);
					// This path leaves the screen flags unchanged, unlike launchVideoPlayer.
					ScreenController.getInstance().startVideo(videoFromDeeplink, 0);
					return;
				}
			}

			Logger.d(TAG, "Performing external launch with unknown params");
			launchHome(params);
			return;
		}

		// Else if the intent was saved, we should launch the home screen 

		if (newIntentReceived) {
			Logger.d(TAG, "Resumed with intent action = " + intent.getAction());
			newIntentReceived = false;
			// Extras are always null here, since any intent with extras returned above.
			launchHome(params);
			return;
		}

		// Else, we went into a background state, just resume the activity

		launchDefault();

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		Logger.v(TAG, "In OnDestroy");
	}

	/**
	 * Reads the first key=value pair of the DIAL params (pairs are separated by "&&")
	 * and stores it in the bundle when it is the receiver app id.
	 */
	private Bundle parseDialParams(String dialParams, Bundle params) {
		// Split the params and add them to the bundle
		try {
			// Only the first pair is used: "vzb_receiver_app_id=abc&&x=y" stores
			// vzb_receiver_app_id="abc". A first item without "=" throws inside the try and leaves
			// the bundle unchanged.
			String[] items = dialParams.split("&&");
			String[] pairs = items[0].split("=");

			final String key = pairs[0];
			final String value = pairs[1];
			if (key.equals(APP_ID_PARAM)) {
				params.putString(key, value);
			}
		}
		catch (Exception e) {
			Logger.e(TAG, "Unable to parse dial params");
		}

		// This is the same bundle that was passed in, changed in place.
		return params;
	}

	/**
	 * After the player, go home; after home, finish the activity; with neither shown, go home.
	 */
	private void launchDefault() {

		// When no intent is received and there isn't a new intent is saved, just launch the default activity
		Logger.v(TAG, "Performing default launch");

		if (playerScreenShown) {
			Logger.v(TAG, "Return from player screen");
			launchHome(null);
			return;
		}

		if (homeScreenShown) {
			Logger.v(TAG, "Return from home screen");
			finish();
			return;
		}

		launchHome(null);
	}

	/**
	 * Only records which screen is current.
	 */
	private void launchVideoPlayer(VideoInfo video, int position) {

		Logger.v(TAG, "Launching player screen");

		playerScreenShown = true;
		homeScreenShown = false;
	}

	private void launchHome(Bundle params) {

		Logger.v(TAG, "Launching home screen");

		homeScreenShown = true;
		playerScreenShown = false;
	}
}
