/*
 * Shows the ad modal through the base class's showSnackbar, using the title and description from
 * the ad preference.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import com.google.android.material.snackbar.Snackbar
import tv.belsario.screen.homesso.R
import tv.belsario.screen.homesso.ui.BelsarioModalPreferences
import tv.belsario.utils.Logger

class AdSnackbar : BaseSnackbarModal() {
    override fun show(modalPreferences: BelsarioModalPreferences) : Snackbar? {
        Logger.v(TAG, "Invoked show API")

        // Reuses the success sign-in layout and passes a fixed 0L timeout instead of a value from
        // the preference.
        return showSnackbar(R.layout.layout_sign_in_success_modal,
            modalPreferences.adPreference.title,
            modalPreferences.adPreference.description,
            0L)
    }

    companion object {
        private const val TAG = "VZBSSO_BelsarioAdSnackbar"
    }
}
