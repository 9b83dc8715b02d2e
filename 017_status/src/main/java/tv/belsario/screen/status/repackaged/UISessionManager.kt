/*
 * A process-wide singleton that tracks at most one status modal activity, through a weak
 * reference, and at most one notification display. It keeps the two apart: registering a modal
 * dismisses any notification, and a notification is neither shown nor updated while a modal counts
 * as active. A modal counts as active only while its activity is neither finishing nor destroyed,
 * and any check that finds otherwise drops the reference. The notification display is replaced on
 * each show that passes its checks and cleared on each dismiss.
 */
package tv.belsario.screen.status.repackaged

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference
import tv.belsario.screen.status.api.BelsarioContinuityStatus
import tv.belsario.screen.status.api.ui.BelsarioStatusActivity

/**
 * UI Session Manager that handles UI elements for continuity status Manages showing/updating/hiding
 * of notifications and modal views
 */
class UISessionManager private constructor() {

    companion object {
        @Volatile private var instance: UISessionManager? = null

        fun getInstance(): UISessionManager {
            return instance
                    ?: synchronized(this) { instance ?: UISessionManager().also { instance = it } }
        }
    }

    /**
     * A weak reference, so the manager does not keep a finished modal activity in memory.
     */
    private var modalRef: WeakReference<BelsarioStatusActivity>? = null
    private var notifier: NotificationDisplayManager? = null
    private var verbose: Boolean = true

    // Status Modal Management
    fun registerModal(activity: BelsarioStatusActivity) {
        log.debug(
                "UISessionManager",
                "MODAL_REG",
                "Registering modal activity: ${activity.hashCode()}",
                verbose
        )
        modalRef = WeakReference(activity)
        // A registered modal replaces any notification at once, without animation.
        dismissNotification(false)
    }

    fun unregisterModal(activity: BelsarioStatusActivity) {
        val currentModal = modalRef?.get()
        // The reference is cleared only if it still points to this same activity. An unregister
        // from an activity that a later registration has replaced leaves the newer reference in
        // place.
        if (currentModal == activity) {
            log.debug(
                    "UISessionManager",
                    "MODAL_UNREG",
                    "Unregistering modal activity: ${activity.hashCode()}",
                    verbose
            )
            modalRef = null
        }
    }

    fun isModalActive(): Boolean {
        val activity = modalRef?.get()
        val isActive = activity != null && !activity.isFinishing && !activity.isDestroyed

        // Clean up weak reference if activity is no longer valid
        if (!isActive && modalRef != null) {
            modalRef = null
        }

        return isActive
    }

    fun updateModal(status: BelsarioContinuityStatus) {
        val modalActivity = modalRef?.get()
        if (modalActivity != null &&
                        !modalActivity.isFinishing &&
                        !modalActivity.isDestroyed
        ) {

            log.debug(
                    "UISessionManager",
                    "MODAL_UPDATE",
                    "Updating modal with status: ${status.statusName}",
                    verbose
            )
            modalActivity.updateWithStatus(status)
        } else {
            log.warning("UISessionManager", "MODAL_UPDATE", "No active modal to update", verbose)
            // The reference is cleared even when it was already null or pointed to a finishing
            // activity.
            modalRef = null // Clean up invalid reference
        }
    }

    // Status Notification Management
    fun isNotificationShowing(): Boolean {
        return notifier?.isShowing ?: false
    }

    fun showNotification(status: BelsarioContinuityStatus, activityContext: Context) {
        if (isModalActive()) {
            log.debug(
                    "UISessionManager",
                    "NOTIF_SKIP",
                    "Modal is active, skipping notification",
                    verbose
            )
            return
        }

        // Contexts that are not an Activity skip this lifecycle check.
        if (activityContext is Activity &&
                        (activityContext.isFinishing || activityContext.isDestroyed)
        ) {
            log.warning(
                    "UISessionManager",
                    "NOTIF_SKIP",
                    "Activity is finishing/destroyed, skipping notification",
                    verbose
            )
            return
        }

        log.debug(
                "UISessionManager",
                "NOTIF_SHOW",
                "Showing notification for status: ${status.statusName}",
                verbose
        )
        // Each shown notification gets a fresh display manager bound to the given context, and
        // this replaces the stored one.
        notifier = NotificationDisplayManager(activityContext)
        notifier?.show(status)
    }

    fun updateNotification(status: BelsarioContinuityStatus) {
        if (isModalActive()) {
            log.debug(
                    "UISessionManager",
                    "NOTIF_UPDATE_SKIP",
                    "Modal is active, skipping notification update",
                    verbose
            )
            return
        }

        // This reads false when no notifier exists, for example after a dismiss.
        if (isNotificationShowing()) {
            log.debug(
                    "UISessionManager",
                    "NOTIF_UPDATE",
                    "Updating notification with status: ${status.statusName}",
                    verbose
            )
            notifier?.update(status)
        } else {
            log.warning(
                    "UISessionManager",
                    "NOTIF_UPDATE",
                    "No active notification to update",
                    verbose
            )
        }
    }

    fun dismissNotification(animated: Boolean = true) {
        if (isNotificationShowing()) {
            log.debug("UISessionManager", "NOTIF_DISMISS", "Dismissing notification", verbose)
            notifier?.dismiss(animated)
        }
        // The notifier is cleared even when nothing was showing. Later updates then log a warning
        // until showNotification runs again.
        notifier = null
    }
}
