package tv.belsario.screen.status.api.model

/**
 * Covers user actions, timeout, and replacement by a newer status.
 */
enum class DismissReason {

    DISMISS_SELECTED,  // User explicitly selected the indicator to dismiss it
    TIMED_OUT,  // Timed out
    BACK_PRESSED,  // User explicitly pressed the back button to dismiss
    NEW_STATUS_ARRIVED // A new status has arrived
}
