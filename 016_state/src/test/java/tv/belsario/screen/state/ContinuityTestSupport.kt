package tv.belsario.screen.state

object ContinuityTestSupport {

    /**
     * Fresh continuity singletons for a test's own SDK start: they take the bicast session manager
     * of the start that creates them, and every start makes a new one.
     */
    fun resetContinuity() {
        for ((name, field) in listOf(
            "tv.belsario.screen.state.BelsarioContinuityStateManagerImpl" to "INSTANCE",
            "tv.belsario.screen.router.BelsarioContinuityRouterImpl" to "INSTANCE",
            "tv.belsario.screen.ui.BelsarioContinuityUIManagerImpl" to "INSTANCE",
            "tv.belsario.screen.ui.modals.utils.QRManager" to "INSTANCE",
            "tv.belsario.screen.ui.session.UISessionManager" to "instance",
            "tv.belsario.screen.status.repackaged.ContinuityStatusManagerImpl" to "instance",
            "tv.belsario.screen.status.repackaged.UISessionManager" to "instance",
            "tv.belsario.screen.status.repackaged.QRManager" to "INSTANCE",
            "tv.belsario.screen.status.repackaged.ContinuityButtonHolder" to "buttonRef",
            "tv.belsario.screen.status.repackaged.ContinuityButtonHolder" to "callback",
            "tv.belsario.screen.status.repackaged.SmartPromptPrefs" to "prefs",
            "tv.belsario.screen.status.repackaged.SmartPromptPrefs" to "editor",
            "tv.belsario.screen.search.repackaged.SearchManagerImpl" to "instance"
        )) {
            Class.forName(name).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }
}
