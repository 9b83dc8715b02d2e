/*
 * Rejects connect requests for namespaces in a fixed blocked set and forwards every other call
 * unchanged.
 */
package tv.belsario.screen.x.filter

import tv.belsario.screen.x.api.IBelsarioX
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.delegate.DelegatingBelsarioX
import tv.belsario.utils.BelsarioError

class NamespaceFilterBelsarioX(extendedBelsarioX: IBelsarioX) : DelegatingBelsarioX(extendedBelsarioX) {

    companion object {
        const val HOMESSO_NAMESPACE = "tv.belsario.homesso.signin"
    }

    private val blockedNamespaces = setOf(HOMESSO_NAMESPACE)

    override fun connect(
        connectionType: BelsarioXConnectionType,
        namespace: String,
        onEvent: (BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit
    ) {
        // This is an exact, case-sensitive string match against the set, and any other namespace
        // passes through.
        if (blockedNamespaces.contains(namespace)) {
            // The rejection is reported as ERROR through the caller's own onEvent. The early
            // return means the inner instance never sees this connect, so nothing is registered or
            // stored.
            onEvent.invoke(
                BelsarioXConnectionEvent.ERROR, BelsarioXConnectionEventInfo().apply {
                    this.error = BelsarioError.newError("Not allowed to connect to this namespace!")
                }
            )
            return
        }
        super.connect(connectionType, namespace, onEvent)
    }
}
