package tv.belsario.screen.homesso

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The visible activity of the tests: an AppCompat theme, as the snackbar needs one.
 */
class HomeSsoTestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        super.onCreate(savedInstanceState)
    }
}

/**
 * Runs the main looper for [millis] ms, so posted work and snackbar animations complete.
 */
fun idleMain(millis: Long = 1000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/**
 * The text of the title view [titleId] shown on [activity], or null when no such modal is shown.
 */
fun Activity.shownTitle(titleId: Int): String? {
    val view = window.decorView.findViewById<TextView>(titleId)
    return if (view != null && view.isShown) view.text.toString() else null
}
