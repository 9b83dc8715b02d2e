package tv.belsario.screen.ui.api.model

/**
 * Ways a prompt can close, either by the user or automatically.
 */
enum class DismissReason {
    DISMISS_SELECTED,                   // User selected dismiss
    TIMED_OUT,                          // Auto-dismiss timeout expired
    BACK_PRESSED,                       // User pressed back button
    NEW_STATUS_ARRIVED                  // New status update arrived
}
