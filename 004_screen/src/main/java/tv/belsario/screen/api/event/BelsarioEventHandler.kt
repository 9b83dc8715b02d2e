package tv.belsario.screen.api.event

import tv.belsario.screen.api.messages.CustomEvent

/**
 * Not declared as a fun interface, so Kotlin callers implement it with an object expression.
 */
interface BelsarioEventHandler {
    /** Handle a custom event. */
    fun onEvent(event: CustomEvent)
}
