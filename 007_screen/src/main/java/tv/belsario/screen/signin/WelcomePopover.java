/*
 * Shows a "Welcome <name>" toast after sign-in, limited by a policy, through a single lazily
 * created instance. show() chooses the full name or else the login as the label and uses the
 * policy together with past show times to decide whether to toast. showToast records the time
 * first and then posts the toast to the UI thread, where it attaches to whichever activity is
 * visible at that moment.
 */
package tv.belsario.screen.signin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class WelcomePopover {

    private static final String LOG_TAG = "VZBSDK_" + WelcomePopover.class.getSimpleName();
    public static WelcomePopover sInstance = null;

    public enum Policy {
        SHOW_ONCE,
        SHOW_ONCE_PER_USER,
        SHOW_ALWAYS
    }
    public Policy policy;

    /**
     * Stays -1 until the first toast is shown. It is used only by SHOW_ONCE.
     */
    private long mLastShownTime = -1;
    /**
     * Maps each user label to the time it was last shown. Used by SHOW_ONCE_PER_USER, but updated
     * under every policy.
     */
    private HashMap<String, Long> mUserWelcomeMap;

    private WelcomePopover() {
        policy = Policy.SHOW_ONCE_PER_USER;
        mUserWelcomeMap = new HashMap<String, Long>();
    }

    public static WelcomePopover getInstance() {
        if (null == sInstance) {
            sInstance = new WelcomePopover();
        }

        return sInstance;
    }

    public void show(SigninEvent signinEvent) {
        if (null == signinEvent) {
            return;
        }
        Logger.v(LOG_TAG, "Signin event = " + signinEvent.toString());

        String userName = signinEvent.getUserFullName();
        String userLabel = signinEvent.getUserLogin();
        // The full name takes priority. The login is the fallback when the name is empty.
        userLabel = TextUtils.isEmpty(userName) ? userLabel : userName;
        if (TextUtils.isEmpty(userLabel)) {
            Logger.d(LOG_TAG, "Empty user label");
            return;
        }

        Logger.v(LOG_TAG, "User label = " + userLabel);

        if (policy == Policy.SHOW_ALWAYS) {
            showToast(userLabel);
        } else if (policy == Policy.SHOW_ONCE) {
            long fgTime = AppStateMonitor.getInstance().appForegroundedTime();
            // Shows again only if the app came to the foreground after the last toast; e.g. last
            // shown at 5000 and foregrounded at 3000 means no toast.
            if (fgTime > mLastShownTime) {
                showToast(userLabel);
            }
        } else if (policy == Policy.SHOW_ONCE_PER_USER) {
            // Keyed by label, so the same person seen under a different label is treated as a new
            // user.
            if (mUserWelcomeMap.containsKey(userLabel)) {
                long fgTime = AppStateMonitor.getInstance().appForegroundedTime();
                long lastShownTime = mUserWelcomeMap.get(userLabel);

                if (fgTime > lastShownTime) {
                    showToast(userLabel);
                }
            } else {
                showToast(userLabel);
            }
        }
    }

    private void showToast(final String userLabel) {
        // Update the last shown time and the user welcome map
        mLastShownTime = Calendar.getInstance().getTimeInMillis();
        mUserWelcomeMap.put(userLabel, mLastShownTime);

        final String userLabelCopy = userLabel;

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // Read inside the runnable, so the activity is the one visible when the UI thread
                // runs it.
                Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
                Log.i(LOG_TAG, "showToast - visible activity = " + visibleActivity);
                if (null != visibleActivity) {
                    Logger.i(LOG_TAG, "Showing welcome popover for " + userLabelCopy);
                    Toast toast = Toast.makeText(visibleActivity, "Welcome " + userLabelCopy, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Logger.w(LOG_TAG, "Visible activity is null. Not showing the sign-in toast.");
                }
            }
        });
    }
}
