/*
 * Value type describing an event sender; being a data class, it compares by value and supports
 * copy.
 */
package tv.belsario.screen.api.messages

data class SenderInfo (
    val friendlyName: String,
    val deviceId: String,
    val deviceType: String,
    val sessionId: String
)
