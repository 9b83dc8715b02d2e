package tv.belsario.screen.x.guard

import tv.belsario.screen.extended.api.BelsarioXSession
import tv.belsario.screen.extended.delegate.DelegatingBelsarioX
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.utils.BelsarioError

/**
 * Guard from connecting to blocked namespaces
 *
 */
class ConnectionGuard(extendedBelsarioX: BelsarioXSession) : DelegatingBelsarioX(extendedBelsarioX) {

    /**
     * This is the only entry in blockedNamespaces. Connecting to it through this API always fails.
     */
    companion object {
        const val SIGNIN_NAMESPACE = "tv.belsario.homesso.signin"
    }

    /**
     * Set of namespaces that we do not allow connecting to using this BelsarioX API
     */
    private val blockedNamespaces = setOf(SIGNIN_NAMESPACE)

    /**
     * Connect to namespace
     *
     * @param connectionType - the [BelsarioXConnectionType]
     * @param namespace - the namespace to connect to
     * @param onEvent - the connection status listener
     */
    override fun connect(
        connectionType: BelsarioXConnectionType,
        namespace: String,
        onEvent: ((event: BelsarioXConnectionEvent, eventInfo: BelsarioXConnectionEventInfo) -> Unit)
    ) {

        // A blocked namespace is reported through onEvent as ERROR instead of being thrown, and
        // super.connect is never reached. The wrapped session never sees the namespace, so only
        // the caller's listener learns of the refusal.
        if (blockedNamespaces.contains(namespace)) {
            val connectionEventInfo = BelsarioXConnectionEventInfo()
            connectionEventInfo.error = BelsarioError.newError("Not allowed to connect to this namespace!")
            onEvent(BelsarioXConnectionEvent.ERROR, connectionEventInfo)
            return
        }

        super.connect(connectionType, namespace, onEvent)
    }
}
