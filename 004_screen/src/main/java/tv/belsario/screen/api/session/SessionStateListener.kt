package tv.belsario.screen.api.session

/**
 * Told of each session state change: 1 = disconnected, 2 = connecting, 3 = connected.
 */
fun interface SessionStateListener {
    fun onSessionStateChanged(newState: Int)
}
