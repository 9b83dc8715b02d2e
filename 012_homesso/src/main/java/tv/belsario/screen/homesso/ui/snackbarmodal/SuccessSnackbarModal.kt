/*
 * Shows the sign-in success modal: it reads the title, description and timeout from the success
 * preference and passes them to showSnackbar, so a zero timeout keeps the Snackbar up until it is
 * dismissed elsewhere.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import com.google.android.material.snackbar.Snackbar
import tv.belsario.screen.homesso.R
import tv.belsario.screen.homesso.ui.BelsarioModalPreferences
import tv.belsario.utils.Logger

class SuccessSnackbarModal : BaseSnackbarModal() {

    companion object {
        private const val TAG = "VZBSSO_VzbSuccessSnackbar"
    }

    override fun show(modalPreferences: BelsarioModalPreferences): Snackbar? {
        Logger.v(
            TAG,
            "Invoked show API with timeout = ${modalPreferences.successPreference.timeOut}"
        )
        // This returns null when no activity is visible.
        return showSnackbar(
            R.layout.layout_sign_in_success_modal,
            modalPreferences.successPreference.title,
            modalPreferences.successPreference.description,
            modalPreferences.successPreference.timeOut
        )
    }
}
