/*
 * Turns a sync receiver client's presence events into the member presence client interface. At
 * construction it registers one PresenceCallback on the sync client. Each non-null event it
 * receives goes first to every lambda added through subscribe, then to the single optional
 * IPresenceCallback, and is then logged. The member list is not cached: each read asks the sync
 * client for its current devices.
 */
package tv.belsario.screen.repackaged

import tv.belsario.screen.api.session.common.BelsarioMemberPresenceClient
import tv.belsario.screen.api.session.common.IPresenceCallback
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.presence.PresenceEventResult
import java.util.concurrent.CopyOnWriteArrayList

internal class BicastMemberPresenceClientImpl(private val syncClient: BaseSyncReceiverClient2) :
    BelsarioMemberPresenceClient {

    companion object {
        private const val logTag = "BicastMemberPresenceClientImpl"

        /**
         * Called @ [tv.belsario.screen.repackaged.BicastMemberPresenceClientImpl.init]
         */
        private fun dispatchPresenceEvent(
            presenceClient: BicastMemberPresenceClientImpl,
            result: PresenceEventResult?
        ) {
            DebugLogger.debug(
                logTag, "PRS-EVENT",
                "Received presence event: $result"
            )

            // A null result is logged but otherwise dropped, so no listener ever sees it.
            result?.let {
                // Iteration over a CopyOnWriteArrayList works on a snapshot, so a listener may
                // subscribe or unsubscribe while dispatch is running without a
                // ConcurrentModificationException.
                presenceClient.presenceCallbacks.forEach { onPresenceChanged ->
                    onPresenceChanged.invoke(it)
                }
                presenceClient.presenceCallback?.onPresenceChanged(it)

                presenceClient.logPresenceChange(it)
            }
        }
    }

    private var presenceCallbacks: MutableList<(PresenceEventResult) -> Unit> = CopyOnWriteArrayList()
    private var presenceCallback: IPresenceCallback? = null

    /**
     * The registration has no matching unsubscribe here, so the sync client keeps this instance
     * reachable for as long as it holds the callback.
     */
    init {
        DebugLogger.debug(logTag, "PRS-INIT", "Initializing BicastMemberPresenceClientImpl")
        // Subscribe to the sync client's presence callback when we are initialized.
        syncClient.subscribePresence(BaseSyncReceiverClient2.PresenceCallback { result ->
            dispatchPresenceEvent(
                presenceClient = this,
                result = result
            )
        })
    }

    override fun subscribe(onPresenceChanged: (PresenceEventResult) -> Unit) {
        DebugLogger.debug(logTag, "PRS-SUB", "")
        presenceCallbacks.add(onPresenceChanged)
    }

    override fun unsubscribe(onPresenceChanged: (PresenceEventResult) -> Unit) {
        DebugLogger.debug(logTag, "PRS-UNSUB", "")
        // remove matches by equals, so pass the same lambda object that was given to subscribe; a
        // new lambda with the same body is not removed.
        presenceCallbacks.remove(onPresenceChanged)
    }

    override val members: List<BelsarioDevice> get() {
        return syncClient.devices
    }

    /**
     * Only one IPresenceCallback is kept, so a second call replaces the first.
     */
    override fun setPresenceCallback(presenceCallback: IPresenceCallback?) {
        this.presenceCallback = presenceCallback
    }

    override fun removePresenceCallback() {
        presenceCallback = null
    }

    private fun logPresenceChange(result: PresenceEventResult) {
        DebugLogger.debug(logTag, "PRS-CHNG", result.toString())
    }
}
