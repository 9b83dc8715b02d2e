/*
 * Decides whether a sign-in event should show a "Welcome <label>" toast, and shows it over the
 * visible activity. onSignInEvent uses the primary user label and falls back to the secondary one.
 * It then applies displayMode: SHOW_ALWAYS shows every time, SHOW_ONCE shows only if the app was
 * foregrounded after the last toast for anyone, and SHOW_ONCE_PER_USER applies that same test per
 * label. showWelcomeToast records the time before it posts to the UI thread, so a toast skipped
 * for lack of an activity still counts as shown.
 */
package tv.belsario.screen.welcome;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

import tv.belsario.screen.api.messages.SignInEvent;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Shows a welcome toast when a user signs in
 */
public class WelcomePopover {
    private static final String TAG = "VZBSDK_WelcomePopover";

    public enum DisplayMode {
        SHOW_ONCE, SHOW_ONCE_PER_USER, SHOW_ALWAYS
    }

    /**
     * Created lazily by getInstance. The timestamps below last as long as this single instance.
     */
    public static WelcomePopover instance;
    /**
     * The value -1 means no toast has been shown yet. For example, a foreground time of 1000
     * compared with -1 passes the SHOW_ONCE test.
     */
    private long lastShownTime;
    /**
     * Maps each user label to the time of its last toast. Entries are only added or overwritten,
     * never removed.
     */
    private HashMap<String, Long> lastShownTimes;

    public DisplayMode displayMode;

    private WelcomePopover() {
        lastShownTime = -1;
        displayMode = DisplayMode.SHOW_ONCE_PER_USER;
        lastShownTimes = new HashMap<>();
    }

    /**
     * Get a static instance of the class
     */
    public static WelcomePopover getInstance() {
        if (instance == null) {
            instance = new WelcomePopover();
        }
        return instance;
    }

    /**
     * Show a toast for the signin event
     */
    private void showWelcomeToast(final String userLabel) {
        lastShownTime = Calendar.getInstance().getTimeInMillis();
        lastShownTimes.put(userLabel, lastShownTime);
        AsyncManager.runOnUI(new Runnable() {
            public void run() {
                Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
                Log.i(TAG, "showToast - visible activity = " + visibleActivity);
                // Returning here skips the toast, but the show times were already recorded by the
                // caller's thread.
                if (visibleActivity == null) {
                    Logger.w(TAG, "Visible activity is null. Not showing the sign-in toast.");
                    return;
                }
                Logger.i(TAG, "Showing welcome popover for " + userLabel);
                Toast.makeText(visibleActivity, "Welcome " + userLabel, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Parse the signin event and use it to show a toast for welcome
     */
    public void onSignInEvent(SignInEvent signInEvent) {
        if (signInEvent == null) {
            return;
        }
        Logger.v(TAG, "Signin event = " + signInEvent.toString());
        String userLabel;
        String primaryUserLabel = signInEvent.getPrimaryUserLabel();
        String secondaryUserLabel = signInEvent.getSecondaryUserLabel();
        // TextUtils.isEmpty treats null and "" the same, so a null primary label also falls back
        // to the secondary one.
        if (!TextUtils.isEmpty(primaryUserLabel)) {
            userLabel = primaryUserLabel;
        } else {
            userLabel = secondaryUserLabel;
        }
        if (TextUtils.isEmpty(userLabel)) {
            Logger.d(TAG, "Empty user label");
            return;
        }
        Logger.v(TAG, "User label = " + userLabel);
        if (displayMode == DisplayMode.SHOW_ALWAYS) {
            showWelcomeToast(userLabel);
        } else if (displayMode == DisplayMode.SHOW_ONCE) {
            // Example: a toast shown at 5000 and a foreground time of 3000 give 3000 > 5000, which
            // is false, so no toast appears. The next toast needs a later foregrounding, such as
            // one at 8000.
            if (AppStateMonitor.getInstance().appForegroundedTime() > lastShownTime) {
                showWelcomeToast(userLabel);
            }
        } else if (displayMode == DisplayMode.SHOW_ONCE_PER_USER) {
            // The first sign-in for a label always shows a toast. Later sign-ins for that label
            // need a foregrounding after its last toast.
            if (lastShownTimes.containsKey(userLabel)) {
                if (AppStateMonitor.getInstance().appForegroundedTime() > lastShownTimes.get(userLabel))  {
                    showWelcomeToast(userLabel);
                }
            } else {
                showWelcomeToast(userLabel);
            }
        }
    }
}
