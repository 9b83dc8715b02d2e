/*
 * Wraps one connected sync client for one channel. While the session is started, it sends a hello
 * request on that client every ten seconds through a task scheduled with AsyncManager. The running
 * flag guards both start and stop, so repeated calls do not schedule a second task or cancel one
 * twice. The scheduled body also checks the flag, so a run that fires after stop sends nothing.
 * The messaging and presence clients are created lazily over the same sync client on first access.
 */
package tv.belsario.screen.api.session.broadcast

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import tv.belsario.screen.api.session.common.BelsarioMemberPresenceClient
import tv.belsario.screen.sync.receiver.BaseSyncReceiverClient
import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.Logger

class BelsarioBroadcastSession(internal val syncClient: BaseSyncReceiverClient, private val channelId: String) {

    companion object {
        private const val TAG = "BelsarioBroadcastSession"
        private const val HELLO_INTERVAL_SECONDS = 10L
    }

    val messagingClient: BelsarioBroadcastMessagingClient by lazy { BroadcastMessagingClient(syncClient, channelId) }

    val memberPresenceClient: BelsarioMemberPresenceClient by lazy { BroadcastPresenceClient(syncClient) }

    private var helloTask: Future<*>? = null
    private var running = false

    private fun scheduleHelloTask() {
        helloTask = AsyncManager.scheduleTaskAtFixedRate({
            if (running) {
                sendHelloMessage()
            }
        }, 0, HELLO_INTERVAL_SECONDS, TimeUnit.SECONDS)
    }

    private fun sendHelloMessage() {
        syncClient.sayHello("req")
        logVerbose("sendHello", "Sent hello message for channel $channelId")
    }

    private fun logInfo(action: String, message: String) {
        Logger.log(TAG, null, action, message, Logger.TYPE.INFO)
    }

    private fun logVerbose(action: String, message: String) {
        Logger.log(TAG, null, action, message, Logger.TYPE.VERBOSE)
    }

    fun start() {
        if(!running) {
            running = true
            scheduleHelloTask()
            logInfo("start", "Started periodic hello task for channel $channelId")
        }
    }

    fun stop() {
        // This runs even when the session is not running, and it touches memberPresenceClient, so
        // the lazy presence client is created here if nothing created it earlier.
        memberPresenceClient.removePresenceCallback()
        if(running) {
            running = false
            // Passing false lets a hello already in progress finish instead of interrupting it.
            helloTask?.cancel(false)
            helloTask = null
            logInfo("stop", "Stopped periodic hello task for channel $channelId")
        }
    }
}
