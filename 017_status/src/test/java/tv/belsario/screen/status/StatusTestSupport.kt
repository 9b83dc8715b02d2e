package tv.belsario.screen.status

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tv.belsario.screen.SdkTestHarness
import tv.belsario.screen.api.adapter.BelsarioAppAdapter
import tv.belsario.screen.status.api.BelsarioContinuityStatusManager
import tv.belsario.screen.status.api.config.BelsarioContinuityStatusConfig
import tv.belsario.screen.status.api.rules.BelsarioContinuityStatusRule
import tv.belsario.screen.status.api.ui.BelsarioContinuityButton

/**
 * The app's screen: an AppCompat activity whose layout holds the continuity button at the top
 * right, as an app's layout file would place it.
 */
class StatusHostActivity : AppCompatActivity() {
    lateinit var button: BelsarioContinuityButton

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        button = BelsarioContinuityButton(this, Robolectric.buildAttributeSet().build())
        root.addView(button, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
        ).apply { topMargin = 24; rightMargin = 48 })
        setContentView(root)
    }
}

/** The status features of the config. */
const val STATUS_FEATURES = """{"mobileAppUrl": "https://m.example/app", "modal": {"behaviour": {
    "connection": {"triggers": {"smartPrompt": {"enable": true, "minimumGapInDays": 1}},
                   "statuses": {"connected": {"timeoutInSeconds": 10}}},
    "category_search": {"triggers": {"smartPrompt": {"enable": true, "minimumGapInDays": 0}}}}}}"""

/**
 * Starts the SDK as the example app does, with [STATUS_FEATURES] in its config: Belsario, the status
 * manager with [rules], then [more] (other parts), the app's screen; returns the screen once the TV is active.
 */
fun SdkTestHarness.startWithStatus(
    rules: List<BelsarioContinuityStatusRule> = emptyList(), more: () -> Unit = {}
): StatusHostActivity {
    features.put("status", JSONObject(STATUS_FEATURES))
    initialize(BelsarioAppAdapter())
    BelsarioContinuityStatusManager.instance.initialize(BelsarioContinuityStatusConfig(rules, true))
    more()
    return startActivity(StatusHostActivity::class.java).also { awaitActive() }
}

/** Runs the main looper for [millis] ms of its clock, so posted work and animations end. */
fun idleMain(millis: Long = 1000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** The texts of the shown text views under [view]. */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The first view of type [T] under [view], or null. */
inline fun <reified T : View> findView(view: View): T? = findView(view, T::class.java)

fun <T : View> findView(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findView(view.getChildAt(it), type) }.firstOrNull()
    else -> null
}

fun Activity.contentRoot(): View = window.decorView
