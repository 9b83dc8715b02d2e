/*
 * Holds a notification's view and its timeout, which defaults to -1.
 */
package tv.belsario.screen.router.api.model

import android.view.View

data class BelsarioNotification(
    val view: View,
    val timeoutMs: Int = -1
)
