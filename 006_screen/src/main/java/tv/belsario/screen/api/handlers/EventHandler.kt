package tv.belsario.screen.api.handlers

import tv.belsario.screen.api.messages.CustomEvent

/**
 * Not declared as a fun interface, so Kotlin callers implement it with an object expression.
 */
interface EventHandler {
    /** Handle a custom event. */
    fun onEvent(event: CustomEvent)
}
