package tv.belsario.screen.ui.session

import android.app.Activity
import android.content.Context

import java.lang.ref.WeakReference

import tv.belsario.screen.router.api.model.BelsarioNotification
import tv.belsario.screen.ui.api.BelsarioStatusActivity
import tv.belsario.screen.ui.notification.NotificationDisplayManager
import tv.belsario.screen.ui.utils.Logger

/**
 * Singleton manager for UI session state that needs to persist across activities.
 * Tracks active modal activities and displayed notifications.
 */
class UISessionManager private constructor() {

    companion object {
        private const val TAG = "UISessionManager"

        @Volatile
        private var instance: UISessionManager? = null

        fun getInstance(): UISessionManager {
            // Double-checked locking. @Volatile lets a thread that skips the lock see an instance
            // that another thread has fully constructed.
            return instance ?: synchronized(this) {
                instance ?: UISessionManager().also { instance = it }
            }
        }
    }

    /**
     * Held weakly so a modal destroyed without unregistering can still be garbage collected. A
     * cleared reference counts as no modal.
     */
    private var activeModalActivity: WeakReference<BelsarioStatusActivity>? = null
    private var notificationManager: NotificationDisplayManager? = null
    private var isLoggingEnabled: Boolean = true

    /**
     * Registers a modal activity as the active modal.
     * Only one modal is tracked at a time.
     *
     * @param activity The modal activity to register
     */
    fun registerModalActivity(activity: BelsarioStatusActivity) {
        Logger.debug(TAG, "MODAL_REG", "Registering modal activity: ${activity.hashCode()}", isLoggingEnabled)
        // Replaces any earlier modal without unregistering it. A later unregister call from that
        // earlier modal is then ignored by the identity check in unregisterModalActivity.
        activeModalActivity = WeakReference(activity)

        // Dismiss any active notifications when a modal takes focus
        dismissNotification(shouldAnimateExit = false)
    }

    /**
     * Unregisters the active modal activity.
     * Only unregisters if the provided activity is the currently registered one.
     *
     * @param activity The modal activity to unregister
     */
    fun unregisterModalActivity(activity: BelsarioStatusActivity) {
        val currentActivity = activeModalActivity?.get()
        // A late unregister from an older modal must not clear a newer modal's registration.
        if (currentActivity == activity) {
            Logger.debug(TAG, "MODAL_UNREG", "Unregistering modal activity: ${activity.hashCode()}", isLoggingEnabled)
            activeModalActivity = null
        }
    }

    /**
     * Checks if there is an active modal activity.
     * Clears the reference when the activity is gone, finishing or destroyed.
     *
     * @return true if an active modal exists, false otherwise
     */
    fun hasActiveModal(): Boolean {
        val activity = activeModalActivity?.get()
        val isActive = activity != null && !activity.isFinishing && !activity.isDestroyed

        // Drops the reference once the activity is finishing or destroyed, so later checks skip
        // the stale activity.
        if (!isActive && activeModalActivity != null) {
            // Clean up dead reference
            activeModalActivity = null
        }

        return isActive
    }

    /**
     * Checks if a notification is currently being displayed.
     *
     * @return true if a notification is showing, false otherwise
     */
    fun hasActiveNotification(): Boolean {
        // False when no manager exists, which is the case before the first show and after any
        // dismiss.
        return notificationManager?.isShowing() ?: false
    }

    /**
     * Shows a notification using the internal NotificationDisplayManager.
     * Only displays if no modal is active.
     *
     * @param notification The notification to display
     * @param activityContext Activity context for window attachment
     */
    fun showNotification(notification: BelsarioNotification, activityContext: Context) {
        // Don't show notification if modal is active
        if (hasActiveModal()) {
            Logger.debug(TAG, "NOTIF_SKIP", "Modal is active, skipping notification", isLoggingEnabled)
            return
        }

        // Don't show notification if activity context is invalid
        if (activityContext is Activity && (activityContext.isFinishing || activityContext.isDestroyed)) {
            Logger.warning(TAG, "NOTIF_SKIP", "Activity is finishing/destroyed, skipping notification", isLoggingEnabled)
            return
        }

        Logger.debug(TAG, "NOTIF_SHOW", "Showing notification $notification", isLoggingEnabled)
        // Each call builds a new manager bound to this context and replaces the stored one.
        dismissNotification(shouldAnimateExit = false)
        notificationManager = NotificationDisplayManager(activityContext)
        notificationManager?.showNotification(notification)
    }

    /**
     * Updates the currently displayed notification.
     * Only updates if no modal is active and a notification is showing.
     *
     * @param notification The updated notification
     */
    fun updateNotification(notification: BelsarioNotification) {
        // Don't update if modal is active
        if (hasActiveModal()) {
            Logger.debug(TAG, "NOTIF_UPDATE_SKIP", "Modal is active, skipping notification update", isLoggingEnabled)
            return
        }

        if (hasActiveNotification()) {
            Logger.debug(TAG, "NOTIF_UPDATE", "Updating notification $notification", isLoggingEnabled)
            notificationManager?.updateNotification(notification)
        } else {
            Logger.warning(TAG, "NOTIF_UPDATE", "No active notification to update", isLoggingEnabled)
        }
    }

    /**
     * Dismisses the currently displayed notification.
     *
     * @param shouldAnimateExit Whether to animate the dismissal (default: true)
     */
    fun dismissNotification(shouldAnimateExit: Boolean = true) {
        if (hasActiveNotification()) {
            Logger.debug(TAG, "NOTIF_DISMISS", "Dismissing notification", isLoggingEnabled)
            notificationManager?.dismiss(shouldAnimateExit)
        }
        // Cleared even when nothing was showing, so updateNotification warns until the next
        // showNotification.
        notificationManager = null
    }
}
