/*
 * On every resume, this activity reads the current intent's extras and picks one launch route: a
 * repeat intent already marked DUPLICATE, DIAL parameters, a parcelled VideoInfo, a PLAY-action
 * deeplink carrying a guid, or anything else. Most routes stamp DUPLICATE into the intent before
 * acting, so resuming again with the same intent falls to the default launch. Two flags record
 * which screen was chosen last, and the default launch uses them to decide between going home and
 * finishing. onNewIntent swaps in the new intent and sets receivedIntent, which only matters when
 * that intent has no extras.
 */
package tv.belsario.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.controller.PowerRuleActions;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.utils.Logger;

public class BelsarioActivity extends Activity {

    private final static String LOG_TAG = BelsarioActivity.class.getSimpleName();

    /**
     * Each launch method sets one of these flags and clears the other; both stay false until the
     * first launch.
     */
    private boolean playerScreenLaunched = false;
    private boolean homeScreenLaunched = false;

    /**
     * Cleared again only in onResume, on the branch taken when the intent carries no extras.
     */
    private boolean receivedIntent = false;

    // Tags for intent extras
    public final static String VIDEO_INFO = "tv.belsario.launcher.video_info";
    public final static String VIDEO_POSITION = "tv.belsario.launcher.video_position";

    /**
     * Marker extra written into a handled intent; onResume checks only that it is present, not its
     * value.
     */
    public final static String DUPLICATE = "tv.belsario.launcher.duplicate";

    /**
     * The only key that parseDialParams copies out of the DIAL parameter string.
     */
    public final static String RECEIVER_APP_ID = "vzb_receiver_app_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.v(LOG_TAG, "In OnCreate");
    }

    /**
     * Called when a new intent is delivered to the already
     * running activity
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.v(LOG_TAG, "OnNewIntent");

        receivedIntent = true;
        // Storing the new intent makes the following onResume read its extras instead of those of
        // the intent the activity was created with.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.v(LOG_TAG, "OnResume");

        PowerRuleActions.keepScreenOn(getApplicationContext());

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        if (null != extras) {
            for(String key: extras.keySet()) {

                Object value = extras.get(key);

                Logger.d(LOG_TAG, String.format("Intent extras: %s %s (%s)",
                        key, value, null != value ? value.getClass().getName() : "null"));
            }

            // Checked before every other route so that returning to this activity with an already
            // handled intent does not repeat its launch.
            String used = extras.getString(DUPLICATE);
            if (null != used) {

                Logger.d(LOG_TAG, "Performing default launch (saw duplicate intent though)");
                performDefaultLaunch();

            } else {

                String dialParams = extras.getString("com.amazon.extra.DIAL_PARAM");
                if (null != dialParams) {

                    Logger.d(LOG_TAG, "Performing DIAL launch");

                    extras = parseDialParams(dialParams, extras);

                    // Marked before launching, so a later resume with this same intent takes the
                    // duplicate route.
                    getIntent().putExtra(DUPLICATE, "true");
                    launchHomeScreen(extras);

                } else {

                    VideoInfo videoInfo = extras.getParcelable(VIDEO_INFO);
                    if (null != videoInfo) {

                        Logger.d(LOG_TAG, "Performing video launch");

                        // Falls back to position 0 when the intent has no VIDEO_POSITION extra.
                        int position = getIntent().getIntExtra(VIDEO_POSITION, 0);
                        getIntent().putExtra(DUPLICATE, "true");
                        launchPlayerScreen(videoInfo, position);

                    } else if (null != action && action.equals("tv.belsario.screen.PLAY")) {

                        // BEGIN: Amazon deeplink for direct player app launch

                        // Look for guid in extras
                        String guid = extras.getString("guid");
                        // With a guid, the video goes to ScreenController from position 0, and
                        // neither screen flag changes.
                        if (null != guid) {

                            Logger.d(LOG_TAG, "Performing Amazon deeplink launch");

                            // Set the duplicate
                            getIntent().putExtra(DUPLICATE, "true");

                            // Construct the video info
                            VideoInfo vi = new VideoInfo(guid);

                            // Start sending the video to the receiver
                            ScreenController.getInstance().startVideo(vi, 0);

                            // NOTE: Do NOT launch the player here.

                        } else {
                            Logger.d(LOG_TAG, "Performing external launch with unknown params");
                            launchHomeScreen(extras);
                        }
                        // END: Amazon deeplink for direct player app launch

                    } else {
                        Logger.d(LOG_TAG, "Performing external launch with unknown params");
                        launchHomeScreen(extras);
                    }
                }
            }
        } else if (receivedIntent == true) {
            Logger.d(LOG_TAG, "Resumed with intent action = " + intent.getAction());
            receivedIntent = false;
            launchHomeScreen(extras);

        } else {
            performDefaultLaunch();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.v(LOG_TAG, "In OnDestroy");
    }

    /**
     * Only the first "&&" segment is parsed, split on "=": "vzb_receiver_app_id=abc&&x=1" stores
     * "abc" under that key, and any other key is ignored. If the segment has no "=", reading
     * result[1] throws; the exception is logged and the bundle comes back unchanged.
     */
    private Bundle parseDialParams(String dialParams, Bundle extras) {

        try {
            String[] result = dialParams.split("&&");
            result = result[0].split("=");

            String key = result[0];
            String value = result[1];

            if (key.equals(RECEIVER_APP_ID)) {
                extras.putString(key, value);
            }
        }
        catch (Exception e) {
            Logger.e(LOG_TAG, "Unable to parse dial params");
        }

        return extras;
    }

    /**
     * Default launch when no new launch parameters are to be handled
     */
    private void performDefaultLaunch() {
        Logger.v(LOG_TAG, "Performing default launch");

        // After the player screen the home screen follows; after the home screen the activity
        // finishes; on the first launch the home screen is chosen.
        if (playerScreenLaunched) {
            Logger.v(LOG_TAG, "Return from player screen");
            launchHomeScreen(null);
        } else if (homeScreenLaunched) {
            Logger.v(LOG_TAG, "Return from home screen");
            finish();
        } else {
            launchHomeScreen(null);
        }
    }

    /**
     * Records the player screen as the last chosen screen, which sends the next default launch
     * home.
     */
    private void launchPlayerScreen(VideoInfo vi, int position) {
        Logger.v(LOG_TAG, "Launching player screen");

        playerScreenLaunched = true;
        homeScreenLaunched = false;
    }

    /**
     * Records the home screen as the last chosen screen, so the next default launch finishes the
     * activity.
     */
    private void launchHomeScreen(Bundle extras) {
        Logger.v(LOG_TAG, "Launching home screen");

        homeScreenLaunched = true;
        playerScreenLaunched = false;
    }
}
