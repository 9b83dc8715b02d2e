/*
 * Turns sign-in state changes into show, update, hide and clear calls on one snackbar modal,
 * reading the caller's preferences on each call. onSignInStateChanged runs applyStatus against the
 * previously stored state and only then records the new one. A repeated state is therefore
 * ignored, except for a repeated completion.
 */
package tv.belsario.screen.homesso.ui

import tv.belsario.screen.homesso.model.BelsarioSignInState
import tv.belsario.utils.Logger

class SignInModalManager : SignInStateListener {

  /**
   * Created once per manager, so every state change acts on the same modal.
   */
  private val modalView: SignInModalUi = ModalFactory.createModal(ModalDisplayType.SNACKBAR)

  companion object {
    private const val LOG_TAG = "VZBSSO_SignInModalManager"
  }

  /**
   * Null before the first change, so the first state is always applied.
   */
  private var lastSignInStatus: BelsarioSignInState? = null

  private fun applyStatus(
    signInStatus: BelsarioSignInState,
    modalPreferences: BelsarioModalPreferences
  ) {
    // For example, IN_PROGRESS twice calls updateModal only once, while COMPLETED twice first
    // shows the success modal and on the repeat hides and clears it.
    if (lastSignInStatus == signInStatus) {
      Logger.v(LOG_TAG, "Show UI modal is invoked with the same sign in status, signInStatus = $signInStatus")
      // A repeated completion dismisses whatever modal is still shown
      if (signInStatus == BelsarioSignInState.SIGN_IN_COMPLETED) {
        modalView.hideModal()
        modalView.clearModal()
      }
      return
    }
    when(signInStatus) {
      BelsarioSignInState.SIGN_IN_IN_PROGRESS -> {
        val shouldShowInfoModal: Boolean = modalPreferences.informationalPreference.isEnabled
        Logger.d(LOG_TAG, "Sign in progress - should show info modal = $shouldShowInfoModal")
        if (shouldShowInfoModal) {
          modalView.updateModal(modalPreferences)
        }
      }
      BelsarioSignInState.SIGN_IN_COMPLETED -> {
        modalView.hideModal()
        val shouldShowSuccessModal: Boolean = modalPreferences.successPreference.isEnabled
        Logger.d(LOG_TAG, "Sign in completed - should show success modal = $shouldShowSuccessModal")
        if (shouldShowSuccessModal) {
          modalView.showModal(modalPreferences)
        }
      }
      BelsarioSignInState.SIGN_IN_FAILED -> {
        Logger.d(LOG_TAG, "Sign in failed - for now dismiss info modal")
        modalView.hideModal()
      }
      BelsarioSignInState.SIGN_IN_CANCELLED -> {
        Logger.d(LOG_TAG, "Sign in cancelled - for now dismiss info modal")
        modalView.hideModal()
      }
      else -> {
        Logger.w(LOG_TAG, "Unknown sign in status, ignoring")
      }
    }

  }

  override fun onSignInStateChanged(
    signInStatus: BelsarioSignInState,
    modalPreferences: BelsarioModalPreferences
  ) {
    Logger.d(LOG_TAG, "update sign in status, status = $signInStatus modal chosen = $modalView")
    applyStatus(signInStatus, modalPreferences)
    lastSignInStatus = signInStatus
  }
}
