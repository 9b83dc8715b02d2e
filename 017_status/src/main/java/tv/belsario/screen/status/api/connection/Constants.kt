package tv.belsario.screen.status.api.connection

/**
 * Changing this string changes the category of every connection status update.
 */
object Constants {
    /**
     * Category for all connection related status updates
     */
    const val STATUS_CATEGORY_CONNECTION = "connection"
}
