/*
 * Passes sign-in state changes and ad events to one snackbar-style renderer, which ModalFactory
 * creates when the manager is constructed. Each public method posts its work to the main looper,
 * so all renderer calls and every read or write of lastState run on the UI thread in the order
 * they were posted. updateStatus compares the new state with lastState to drop repeats. It then
 * shows or dismisses the information, progress or success modal according to the enable flags in
 * the preferences.
 */
package tv.belsario.screen.homesso.ui

import android.os.Handler
import android.os.Looper
import tv.belsario.screen.homesso.model.BelsarioSignInState
import tv.belsario.utils.Logger

/**
 * Class responsible for updating SignIn Modal about SignIn status change.
 */
class SignInModalManager : SignInModalHandler {
    companion object {
        private const val TAG = "VZBSSO_SignInModalManager"
    }

    private val modal: SignInModalRenderer = ModalFactory.createModal(ModalStyle.SNACKBAR)
    /**
     * This is null until the first posted update runs, so the first state is never treated as a
     * repeat.
     */
    private var lastState: BelsarioSignInState? = null

    override fun updateStatus(
        signInState: BelsarioSignInState,
        modalPreferences: BelsarioModalPreferences,
        showProgress: Boolean,
    ) {
        Logger.d(
            TAG,
            "update sign in status, status = $signInState modal chosen = $modal",
        )

        // Each call makes a new Handler, but they all share the main looper, so posted blocks
        // still run in call order.
        val mainHandler = Handler(Looper.getMainLooper())

        // post runs the block later on the UI thread
        mainHandler.post {
            Logger.v(TAG, "Switching to UI thread before showing the signing modal")

            showModalForState(signInState, modalPreferences, showProgress)
            // The state is recorded after handling even when no modal was shown, so the next
            // update is compared with this one.
            lastState = signInState
        }
    }

    override fun onAdStarted(modalPreferences: BelsarioModalPreferences) {
        Logger.d(TAG, "Ad started")

        val mainHandler = Handler(Looper.getMainLooper())

        // post runs the block later on the UI thread
        mainHandler.post {
            Logger.v(TAG, "Switching to UI thread before showing the ad modal")

            // The ad modal is shown without checking lastState or adPreference.enable.
            modal.showAdModal(modalPreferences)
        }
    }

    override fun onAdCompleted() {
        Logger.d(TAG, "Ad completed")

        val mainHandler = Handler(Looper.getMainLooper())

        // post runs the block later on the UI thread
        mainHandler.post {
            Logger.v(TAG, "Switching to UI thread before dismissing the ad modal")

            modal.dismissAdModal()
        }
    }

    /**
     * Shows a modal to the user based on the [signInStatus] and [modalPreferences] passed in
     */
    private fun showModalForState(
        signInStatus: BelsarioSignInState,
        modalPreferences: BelsarioModalPreferences,
        showProgress: Boolean,
    ) {
        // Ignore any duplicate requests to show the same modal
        if (lastState == signInStatus) {
            Logger.v(TAG, "Show UI modal is invoked with the same sign in status, signInStatus = $signInStatus")

            // Still, the contents of the "success" modal are refreshed
            if (signInStatus == BelsarioSignInState.SIGN_IN_COMPLETED) {
                // This runs whether or not successPreference.enable is set.
                modal.refreshSuccessModal()
            }
            return
        }

        when (signInStatus) {
            BelsarioSignInState.SIGN_IN_IN_PROGRESS -> {
                val shouldShowInfoModal = modalPreferences.informationPreference.enable
                val shouldShowProgressModal = modalPreferences.progressPreference.enable
                Logger.d(
                    TAG,
                    "Sign in progress - should show info modal = $shouldShowInfoModal",
                )
                // showProgress chooses between the two modals within one IN_PROGRESS state. For
                // example, IN_PROGRESS with false shows the information modal. A later IN_PROGRESS
                // with true is then dropped as a repeat before this line, so the progress modal
                // does not appear.
                if (showProgress) {
                    if (shouldShowProgressModal) {
                        modal.showProgressModal(modalPreferences)
                    }
                } else {
                    if (shouldShowInfoModal) {
                        modal.showInformationModal(modalPreferences)
                    }
                }
            }
            BelsarioSignInState.SIGN_IN_COMPLETED -> {
                // Both pending modals are dismissed before the success modal is shown, whichever
                // of them was visible.
                modal.dismissInformationModal()
                modal.dismissProgressModal()
                val shouldShowSuccessModal = modalPreferences.successPreference.enable
                Logger.d(
                    TAG,
                    "Sign in completed - should show success modal = $shouldShowSuccessModal",
                )
                if (shouldShowSuccessModal) {
                    modal.showSuccessModal(modalPreferences)
                }
            }
            BelsarioSignInState.SIGN_IN_FAILED -> {
                Logger.d(TAG, "Sign in failed - for now dismiss info modal")
                // Failure shows no modal of its own, and it leaves any success or ad modal as it
                // is.
                modal.dismissInformationModal()
                modal.dismissProgressModal()
            }
            BelsarioSignInState.SIGN_IN_CANCELLED -> {
                Logger.d(TAG, "Sign in cancelled - for now dismiss info modal")
                modal.dismissInformationModal()
                modal.dismissProgressModal()
            }
            else -> {
                // This catches any BelsarioSignInState value not handled above.
                Logger.w(TAG, "Unknown sign in status, ignoring")
            }
        }
    }
}
