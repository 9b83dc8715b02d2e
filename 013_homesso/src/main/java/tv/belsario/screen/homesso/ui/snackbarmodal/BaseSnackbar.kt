/*
 * Shows a custom layout inside a Snackbar over the activity that AppStateMonitor reports as
 * visible. A subclass chooses the layout, text and timeout in show and passes them to
 * showSnackbar. showSnackbar calls back into setUpSnackbarContent to fill the inflated view before
 * attaching it. The Snackbar's own background is made transparent so only the custom layout shows.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View

import com.google.android.material.snackbar.Snackbar

import tv.belsario.screen.homesso.ui.BelsarioModalPreferences
import tv.belsario.utils.Logger
import tv.belsario.utils.appstatemonitor.AppStateMonitor

abstract class BaseSnackbar {

    /**
     * Returns the Snackbar that is now on screen, or null when no activity is visible to host it.
     */
    abstract fun show(modalPreferences: BelsarioModalPreferences): Snackbar?

    abstract fun setUpSnackbarContent(snackbarView: View, message: String)

    /**
     * Anchors an indefinite Snackbar to the activity's content view and inserts the filled layout
     * at index 0. With a timeout of 3000, a DismissRunnable posted on the main looper hides it
     * about 3000 ms after show.
     */
    protected fun showSnackbar(layoutId: Int, message: String, timeout: Long = 0): Snackbar? {
        val appStateMonitor = AppStateMonitor.getInstance()
        val currentDisplayedActivity = appStateMonitor.visibleActivity
        Logger.d(LOG_TAG, "Show snackbar with activity = $currentDisplayedActivity")
        currentDisplayedActivity?.let {
            val window = currentDisplayedActivity.window
            val rootView = window.decorView.findViewById<View>(android.R.id.content)!!
            val layoutInflater = LayoutInflater.from(currentDisplayedActivity.application)
            val baseView = layoutInflater.inflate(layoutId, null)
            setUpSnackbarContent(baseView, message)
            val snackbar = Snackbar.make(rootView, "", Snackbar.LENGTH_INDEFINITE)
            val snackBarLayout = snackbar.view as Snackbar.SnackbarLayout
            snackBarLayout.setBackgroundColor(
                androidx.core.content.ContextCompat.getColor(
                    currentDisplayedActivity.application,
                    android.R.color.transparent,
                ),
            )
            snackBarLayout.addView(baseView, 0)
            snackbar.show()
            // A timeout of 0 keeps the snackbar shown until it is dismissed explicitly
            if (timeout.toInt() != 0) {
                Handler(Looper.getMainLooper()).postDelayed(DismissRunnable(snackbar), timeout)
            }
            return snackbar
        }
        return null
    }

    companion object {
        private const val LOG_TAG = "VZBSSO_BelsarioSnackbar"
    }
}
