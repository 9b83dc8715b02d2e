/*
 * Renders the sign-in modals as snackbars and keeps the most recent snackbar of each kind
 * (information, progress, success, ad) in its own field. A show call does nothing while that
 * kind's snackbar is still visible; otherwise a new modal object builds a new snackbar. Dismiss
 * calls act on the stored snackbar, if there is one.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import com.google.android.material.snackbar.Snackbar
import tv.belsario.screen.homesso.ui.SignInModalRenderer
import tv.belsario.screen.homesso.ui.BelsarioModalPreferences
import tv.belsario.utils.Logger

class SnackbarSignInModalUI : SignInModalRenderer {
    private var successSnackbar: Snackbar? = null
    private var progressSnackbar: Snackbar? = null
    private var informationSnackbar: Snackbar? = null

    private var adSnackbar: Snackbar? = null

    override fun showInformationModal(modalPreferences: BelsarioModalPreferences) {
        // Prevents duplicates from stacking up. A stored snackbar that is no longer on screen
        // fails isShown and gets replaced. The field can also end up null, because show may return
        // null.
        if (informationSnackbar != null && informationSnackbar!!.isShown) {
            return
        }
        Logger.d(TAG, "Show information non intrusive modal")
        informationSnackbar = InformationSnackbar().show(modalPreferences)
    }

    override fun dismissInformationModal() {
        Logger.i(TAG, "Dismiss information modal is invoked")
        // Does nothing when no snackbar has been shown, and the reference is kept after dismissal.
        informationSnackbar?.dismiss()
    }

    override fun showProgressModal(modalPreferences: BelsarioModalPreferences) {
        if (progressSnackbar != null && progressSnackbar!!.isShown) {
            return
        }
        Logger.d(TAG, "Show progress non intrusive modal")
        progressSnackbar = ProgressSnackbar().show(modalPreferences)
    }

    override fun dismissProgressModal() {
        Logger.i(TAG, "Dismiss progress modal is invoked")
        progressSnackbar?.dismiss()
    }

    override fun showSuccessModal(modalPreferences: BelsarioModalPreferences) {
        if (successSnackbar != null && successSnackbar!!.isShown) {
            return
        }
        Logger.d(TAG, "Show success non intrusive modal")
        successSnackbar = SuccessSnackbarModal().show(modalPreferences)
    }

    override fun dismissSuccessModal() {
        Logger.i(TAG, "Dismiss success modal is invoked")
        successSnackbar?.dismiss()
    }

    override fun showAdModal(modalPreferences: BelsarioModalPreferences) {
        if (adSnackbar != null && adSnackbar!!.isShown) {
            return
        }
        Logger.d(TAG, "Show ad non intrusive modal")
        adSnackbar = AdSnackbar().show(modalPreferences)
    }

    override fun dismissAdModal() {
        Logger.i(TAG, "Dismiss ad modal is invoked")
        adSnackbar?.dismiss()
    }

    /**
     * Dismisses the information, progress and success snackbars in that order and leaves the ad
     * snackbar alone.
     */
    override fun refreshSuccessModal() {
        dismissInformationModal()
        dismissProgressModal()
        dismissSuccessModal()
    }

    companion object {
        private const val TAG = "VZBSSO_SnackBarSignInModalUI"
    }
}
