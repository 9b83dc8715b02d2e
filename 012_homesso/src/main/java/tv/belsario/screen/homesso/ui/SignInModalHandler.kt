package tv.belsario.screen.homesso.ui

import tv.belsario.screen.homesso.model.BelsarioSignInState

/**
 * Receives sign in state changes and ad events that drive the sign in modals
 */
interface SignInModalHandler {
    /**
     * In SignInModalManager, showProgress chooses between the progress modal and the information
     * modal for an in-progress state.
     */
    fun updateStatus(
        signInState: BelsarioSignInState,
        modalPreferences: BelsarioModalPreferences,
        showProgress: Boolean,
    )

    fun onAdStarted(modalPreferences: BelsarioModalPreferences)

    fun onAdCompleted()
}
