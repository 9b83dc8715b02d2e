/*
 * Enumerates the two presence changes a device can report: joining or leaving.
 */
package tv.belsario.screen.api.session.model.presence

public enum class PresenceEvent {
    JOIN, LEAVE
}
