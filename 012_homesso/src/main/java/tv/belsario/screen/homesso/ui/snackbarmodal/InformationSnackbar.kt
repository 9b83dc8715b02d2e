/*
 * Shows the information modal through showSnackbar, taking the title, description and timeout from
 * the information preference.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import com.google.android.material.snackbar.Snackbar
import tv.belsario.screen.homesso.R
import tv.belsario.screen.homesso.ui.BelsarioModalPreferences
import tv.belsario.utils.Logger

class InformationSnackbar : BaseSnackbarModal() {
    override fun show(modalPreferences: BelsarioModalPreferences) : Snackbar? {
        Logger.v(TAG, "Invoked show with timeout = ${modalPreferences.informationPreference.timeOut}")

        // Unlike the ad modal, the timeout here is read from the preference, and it is the same
        // value that was just logged.
        return showSnackbar(R.layout.layout_sign_in_information_modal,
            modalPreferences.informationPreference.title,
            modalPreferences.informationPreference.description,
            modalPreferences.informationPreference.timeOut)
    }

    companion object {
        private const val TAG = "VZBSSO_VzbInformationSnackbar"
    }
}
