/*
 * Immutable value type grouping a show flag, a modal size and an auto-dismiss timeout in
 * milliseconds.
 */
package tv.belsario.screen.ui.api.model

data class BelsarioSmartPromptOptions(
    val forceShow: Boolean,
    val modalSize: BelsarioModalSize,
    val autoDismissTimeoutMs: Long
)
