/*
 * Rule that tests a status change and yields the continuity status it resolves to.
 */
package tv.belsario.screen.status.api.rules

import tv.belsario.screen.status.api.BelsarioContinuityStatus

interface BelsarioContinuityStatusRule {
    /**
     * currentStatus may be null, while newStatus is never null.
     */
    fun canResolve(currentStatus: BelsarioContinuityStatus?, newStatus: BelsarioContinuityStatus): Boolean
    fun resolve(currentStatus: BelsarioContinuityStatus?, newStatus: BelsarioContinuityStatus): BelsarioContinuityStatus
}
