/*
 * Models a modal for display; LargeModal carries its view, a QR flag and a timeout defaulting to
 * -1.
 */
package tv.belsario.screen.router.api.model

import android.view.View

sealed class BelsarioModal(
    open val timeoutMs: Int = -1,
    open val hasQR: Boolean = false
) {
    data class LargeModal(
        val view: View,
        override val hasQR: Boolean = false,
        override val timeoutMs: Int = -1
    ) : BelsarioModal(timeoutMs = timeoutMs)
}
