/*
 * Implements ModalCallback by showing the informational and success Snackbars and keeping a
 * reference to each so it can be dismissed later. updateModal and hideModal act on the
 * informational one; showModal and clearModal act on the success one.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import com.google.android.material.snackbar.Snackbar

import tv.belsario.screen.homesso.ui.ModalCallback
import tv.belsario.screen.homesso.ui.BelsarioModalPreferences
import tv.belsario.utils.Logger

class SnackbarModalUi : ModalCallback {

    companion object {
        private const val LOG_TAG = "VZBSSO_SnackBarSignInModalUI"
    }

    private var successSnackbar: Snackbar? = null
    private var informationalSnackbar: Snackbar? = null

    override fun updateModal(modalPreferences: BelsarioModalPreferences) {
        // Skips showing a second copy while the previous one is still on screen. If show returned
        // null because no activity was visible, the field is null and the next call tries again.
        if (informationalSnackbar == null || !informationalSnackbar!!.isShown) {
            Logger.d(LOG_TAG, "Show informational non intrusive modal")
            informationalSnackbar = InformationalSnackbar().show(modalPreferences)
        }
    }

    override fun hideModal() {
        Logger.i(LOG_TAG, "Dismiss informational modal is invoked")
        informationalSnackbar?.dismiss()
    }

    override fun showModal(modalPreferences: BelsarioModalPreferences) {
        // Same guard as updateModal, applied to the success Snackbar.
        if (successSnackbar == null || !successSnackbar!!.isShown) {
            Logger.d(LOG_TAG, "Show success non intrusive modal")
            successSnackbar = SuccessSnackbar().show(modalPreferences)
        }
    }

    override fun clearModal() {
        Logger.i(LOG_TAG, "Dismiss success modal is invoked")
        successSnackbar?.dismiss()
    }
}
