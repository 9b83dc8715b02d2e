/*
 * Drives one SignInModalManager through sign-in states and the ad start and end inside a
 * Robolectric activity, checking after each step which snackbar title is on screen. Every call is
 * followed by idleMain so posted work and animations finish before the title view is read.
 * shownTitle returns null when the view is missing or hidden, which is how a dismissed modal is
 * detected.
 */
package tv.belsario.screen.homesso.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.belsario.screen.homesso.HomeSsoTestActivity
import tv.belsario.screen.homesso.R
import tv.belsario.screen.homesso.idleMain
import tv.belsario.screen.homesso.model.BelsarioSignInState
import tv.belsario.screen.homesso.shownTitle
import tv.belsario.utils.appstatemonitor.AppStateMonitor

@RunWith(RobolectricTestRunner::class)
class SignInModalManagerTest {

    @Test
    fun eachStateShowsOrDismissesItsModal() {
        // AppStateMonitor is initialized with the application before the activity is built; the
        // manager is never handed the activity, so the modal is found only through the activity's
        // window.
        AppStateMonitor.getInstance().init(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(HomeSsoTestActivity::class.java).setup().get()
        val manager = SignInModalManager()
        val preferences = BelsarioModalPreferences()
        preferences.informationPreference.title = "Use the phone"
        preferences.adPreference.title = "Ad on the phone"
        val information = R.id.information_snack_bar_title_text_view
        val progress = R.id.progress_snack_bar_title_text_view
        val success = R.id.success_snack_bar_title_text_view

        // In progress with the phone signed out: information modal, with the title given
        manager.updateStatus(BelsarioSignInState.SIGN_IN_IN_PROGRESS, preferences, false)
        idleMain()
        assertEquals("Use the phone", activity.shownTitle(information))

        // A failed sign-in with the phone still signed out dismisses the information modal shown
        // above.
        manager.updateStatus(BelsarioSignInState.SIGN_IN_FAILED, preferences, false)
        idleMain()
        assertNull(activity.shownTitle(information))

        // In progress with the phone signed in: progress modal
        manager.updateStatus(BelsarioSignInState.SIGN_IN_IN_PROGRESS, preferences, true)
        idleMain()
        // Only the information and ad titles were set on the preferences, so this text is a
        // default supplied by the manager or the preferences.
        assertEquals("Signing In", activity.shownTitle(progress))

        manager.updateStatus(BelsarioSignInState.SIGN_IN_CANCELLED, preferences, true)
        idleMain()
        assertNull(activity.shownTitle(progress))

        // The ad modal uses the preferences given
        manager.onAdStarted(preferences)
        idleMain()
        // The ad modal uses the success snackbar's title view, with the title from adPreference.
        assertEquals("Ad on the phone", activity.shownTitle(success))
        manager.onAdCompleted()
        idleMain()
        assertNull(activity.shownTitle(success))
    }
}
