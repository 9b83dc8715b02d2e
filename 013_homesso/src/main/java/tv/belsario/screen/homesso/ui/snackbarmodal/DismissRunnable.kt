/*
 * Dismisses the given Snackbar when run, for timed dismissal by showSnackbar.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import com.google.android.material.snackbar.Snackbar

internal class DismissRunnable(private val snackbar: Snackbar) : Runnable {

    override fun run() {
        snackbar.dismiss()
    }
}
