/*
 * Shows a Snackbar on whichever activity is currently visible, using an inflated modal layout as
 * its content. Subclasses implement show by choosing a layout and text, then calling showSnackbar.
 * The Snackbar's background is made transparent and the modal layout is added into it, so only the
 * modal's look shows. Auto-dismissal is posted to the main looper through DismissRunnable. With no
 * visible activity, nothing is shown and null is returned.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import tv.belsario.screen.homesso.ui.BelsarioModalPreferences
import tv.belsario.utils.Logger
import tv.belsario.utils.appstatemonitor.AppStateMonitor

abstract class BaseSnackbarModal {

    companion object {
        private const val TAG = "VZBSSO_BelsarioSnackbar"
    }

    abstract fun show(modalPreferences: BelsarioModalPreferences): Snackbar?

    /**
     * Shows an indefinite Snackbar on the visible activity, dismissed after [duration] ms when non-zero.
     * @param layoutId SignIn modal layout from SnackbarModal package
     */
    protected fun showSnackbar(layoutId: Int, title: String, description: String, duration: Long = 0L): Snackbar? {
        val appStateMonitor = AppStateMonitor.getInstance()
        val activity = appStateMonitor.visibleActivity
        Logger.d(TAG, "Show snackbar with activity = $activity")
        activity?.let {
            // The content frame anchors the Snackbar; the non-null assertion throws if the decor
            // view lacks it.
            val rootView = activity.window.decorView.findViewById<View>(android.R.id.content)!!

            val snackbarModalLayout =
                LayoutInflater.from(activity.application).inflate(layoutId, null) as SignInModalLayout
            snackbarModalLayout.setContent(title, description)

            // The text is empty because the visible content comes from the added modal layout;
            // LENGTH_INDEFINITE leaves dismissal to the delayed runnable or the caller.
            val snackbar = Snackbar.make(rootView, "", Snackbar.LENGTH_INDEFINITE)
            val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout

            snackbarLayout.setBackgroundColor(
                ContextCompat.getColor(activity.application, android.R.color.transparent))
            // Index 0 places the modal ahead of the Snackbar's default children.
            snackbarLayout.addView(snackbarModalLayout, 0)

            snackbar.show()

            if (duration.toInt() != 0) {
                Handler(Looper.getMainLooper()).postDelayed(
                    DismissRunnable(snackbar),
                    duration
                )
            }

            return snackbar
        }
        return null
    }

    /**
     * Dismisses given Snackbar
     */
    internal class DismissRunnable(private val snackbar: Snackbar) : Runnable {
        override fun run() {
            snackbar.dismiss()
        }
    }
}
