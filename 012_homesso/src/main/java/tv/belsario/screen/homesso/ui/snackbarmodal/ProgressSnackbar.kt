/*
 * Shows the progress modal through showSnackbar, reading the title, description and timeout from
 * the progress preference.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import com.google.android.material.snackbar.Snackbar
import tv.belsario.screen.homesso.R
import tv.belsario.screen.homesso.ui.BelsarioModalPreferences
import tv.belsario.utils.Logger

class ProgressSnackbar : BaseSnackbarModal() {
    override fun show(modalPreferences: BelsarioModalPreferences) : Snackbar? {
        Logger.v(TAG, "Invoked show API with timeout = ${modalPreferences.progressPreference.timeOut}")
        // Inflates the progress layout and passes on the same timeOut that was just logged, so the
        // log line matches the value used.
        return showSnackbar(R.layout.layout_sign_in_progress_modal,
            modalPreferences.progressPreference.title,
            modalPreferences.progressPreference.description,
            modalPreferences.progressPreference.timeOut)
    }

    companion object {
        private const val TAG = "VZBSSO_VzbProgressSnackbar"
    }
}
