/*
 * Models modals as a closed family: the private constructor lets only nested types, here the large
 * view variant, extend it.
 */
package tv.belsario.screen.status.api.model

import tv.belsario.screen.status.repackaged.LargeModalView

abstract class BelsarioModal private constructor(
    open val timeoutMs: Int = -1,
    open val hasQR: Boolean = false
) {

    data class LargeModal(
        val view: LargeModalView,
        override val hasQR: Boolean = false,
        override val timeoutMs: Int = -1
    ) : BelsarioModal(timeoutMs)
}
