/*
 * Connection states, from none through connecting to connected.
 */
package tv.belsario.screen.status.api.types

enum class BelsarioConnectionStatus {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED
}
