/*
 * Keeps one process-wide reference to the current continuity button and an AnchorBounds callback,
 * so other code can look them up.
 */
package tv.belsario.screen.status.repackaged

import java.lang.ref.WeakReference
import tv.belsario.screen.status.api.ui.BelsarioContinuityButton

object ContinuityButtonHolder {
    /**
     * Held weakly so the holder does not keep the button alive; once it is collected, getButton
     * returns null.
     */
    private var buttonRef: WeakReference<BelsarioContinuityButton>? = null
    private var callback: AnchorBounds? = null

    fun setButton(button: BelsarioContinuityButton) {
        buttonRef = WeakReference(button)
    }

    /** Only clears if the given button is the current one */
    fun clearButton(button: BelsarioContinuityButton) {
        val current = buttonRef?.get()
        if (current == button) {
            buttonRef = null
        }
    }

    fun getButton(): BelsarioContinuityButton? = buttonRef?.get()

    fun setCallback(callback: AnchorBounds?) {
        ContinuityButtonHolder.callback = callback
    }

    fun getCallback(): AnchorBounds? = callback

}
