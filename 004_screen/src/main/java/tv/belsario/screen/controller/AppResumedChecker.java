package tv.belsario.screen.controller;

import android.app.Activity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.screen.constants.ScreenMetrics;
import tv.belsario.utils.Logger;

public class AppResumedChecker {

    private static final String LOG_TAG = "VZBSDK_MetricsDispat";

    /**
     * The delayed timer task reports the values captured for its own call, not these fields.
     */
    private boolean launchedFromBelsario = false;
    private String dialVzbParam = "NOT_FOUND";

    /**
     * Inspects an Activity instance for DIAL params and reports the screen launch
     *
     * @param activity Any instance of Activity, typically the Activity you're tracking DIAL params for
     */
    public void check(Activity activity) {
        boolean containsDialParam = false;
        String dialParams = "NOT_FOUND";
        String vzbParam = "NOT_FOUND";
        // Check for DIAL extra parameter in the activity's bundle
        if (activity != null && activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            // The key is checked separately from its value, so a key that is present with a null
            // value still counts as a DIAL launch.
            containsDialParam = activity.getIntent().getExtras().containsKey("com.amazon.extra.DIAL_PARAM");
            dialParams = activity.getIntent().getStringExtra("com.amazon.extra.DIAL_PARAM");
            Logger.i(LOG_TAG, "contains dial param = " + containsDialParam + " dial param string = " + dialParams);
            // So that it doesn't get reused later
            activity.getIntent().removeExtra("com.amazon.extra.DIAL_PARAM");
            // Processing DIAL Params
            if (containsDialParam) {
                Logger.i(LOG_TAG, "Found activity with DIAL parameters = " + dialParams);
                try {
                    String dialParam = dialParams;
                    // The string is decoded before splitting, so encoded separators become real
                    // ones. For example, "vzb%3Dabc%26x%3D1" becomes "vzb=abc&x=1", which gives
                    // vzb = "abc".
                    dialParams = URLDecoder.decode(dialParam, "UTF-8");
                    Map<String, String> m = new HashMap<String, String>();
                    String[] params = dialParams.split("&");
                    for (int i = 0; i < params.length; i++) {
                        String[] p = params[i].split("=");
                        // Only the text between the first and second "=" is kept as the value. For
                        // example, "vzb=a=b" gives "a". A later duplicate key overwrites an
                        // earlier one.
                        if (p.length > 1) {
                            m.put(p[0], p[1]);
                        }
                    }
                    if (m.containsKey("vzb")) {
                        vzbParam = m.get("vzb");
                    }
                } catch (Exception ex) {
                    Logger.e(LOG_TAG, "Could not decode DIAL params!");
                }
                // The TV wake-up steps run only for DIAL launches, and each one does nothing
                // outside the foreground window.
                PowerRuleActions.resetScreenSaver();
                // Smack the screen saver
                PowerRuleActions.keepScreenOn(activity);
            }
        }
        this.launchedFromBelsario = containsDialParam;
        this.dialVzbParam = vzbParam;
        final boolean launched = containsDialParam;
        final String launchParam = vzbParam;
        // Report the launch after 2 seconds, also for non DIAL launches
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.i(LOG_TAG, "Invoking trackScreenLaunched on MetricsAdapter launchedFromBelsario = " + launched);
                ScreenMetrics.trackScreenLaunched(launched, launchParam);
                timer.cancel();
            }
        }, 2000);
    }

    public boolean isAppResumed() {
        return this.launchedFromBelsario;
    }

}
