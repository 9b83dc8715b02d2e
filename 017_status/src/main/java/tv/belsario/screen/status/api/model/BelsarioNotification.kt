package tv.belsario.screen.status.api.model

import android.view.View

/**
 * Data class representing a Belsario notification
 */
data class BelsarioNotification(
    /**
     * The view/content to be displayed in the notification
     */
    val view: View,
    
    /**
     * Timeout in milliseconds, -1 by default
     */
    val timeoutMs: Int = -1
)
