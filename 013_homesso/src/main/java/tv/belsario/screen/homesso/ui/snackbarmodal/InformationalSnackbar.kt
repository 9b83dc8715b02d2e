/*
 * Shows the informational sign-in Snackbar, taking its text and timeout from the information
 * preference and writing that text into the layout's description view.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import android.view.View
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar

import tv.belsario.screen.homesso.R
import tv.belsario.screen.homesso.ui.BelsarioModalPreferences
import tv.belsario.utils.Logger

class InformationalSnackbar : BaseSnackbar() {

    companion object {
        private const val LOG_TAG2 = "VZBSSO_VzbInformationalSnackbar"
    }

    override fun show(modalPreferences: BelsarioModalPreferences): Snackbar? {
        Logger.v(
            LOG_TAG2, "Invoked show API with timeout = " +
                    modalPreferences.informationPreference.timeOut,
        )
        // Returns null when no activity is visible, as showSnackbar does.
        return showSnackbar(
            R.layout.layout_sign_in_information_modal,
            modalPreferences.informationPreference.description,
            modalPreferences.informationPreference.timeOut,
        )
    }

    override fun setUpSnackbarContent(snackbarView: View, message: String) {
        Logger.v(LOG_TAG2, "Invoked setUpSnackbarContent with message = $message")
        // The cast throws if the inflated layout has no TextView with this id.
        val textView = snackbarView.findViewById<View>(R.id.information_snack_bar_desc_text_view) as TextView
        textView.text = message
    }
}
