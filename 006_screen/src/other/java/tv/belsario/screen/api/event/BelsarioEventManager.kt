/*
 * Routes custom events in both directions. An incoming CustomEvent goes to every handler
 * registered under its event type; only when that type has no handler set is it handed to the app
 * adapter instead. Outgoing events go to the screen controller that the provider returns at send
 * time. They are logged and ignored when there is no controller or it is not initialized.
 */
package tv.belsario.screen.api.event

import android.util.Log
import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import tv.belsario.screen.api.adapter.IAppAdapter
import tv.belsario.screen.api.messages.CustomEvent
import tv.belsario.screen.repackaged.BaseScreenController
import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.Logger

class BelsarioEventManager(private val managerBelsarioCallback: ScreenControllerProvider) {

    private var appAdapter: IAppAdapter? = null
    /**
     * Holds a HashSet per event name, so registering one handler twice keeps a single entry and it
     * runs once per event.
     */
    private val handlersByEvent: MutableMap<String, MutableSet<BelsarioEventHandler>> = HashMap()

    fun setAppAdapter(appAdapter: IAppAdapter) {
        Logger.d(TAG, "Set app adapter invoked with app adapter = $appAdapter")
        this.appAdapter = appAdapter
    }

    fun registerForEvent(eventName: String, eventHandler: BelsarioEventHandler) {
        Logger.d(TAG, "Register event handler = $eventHandler for event = $eventName")
        val handlerList = handlersByEvent[eventName] ?: HashSet()
        handlerList.add(eventHandler)
        handlersByEvent[eventName] = handlerList
    }

    fun unregisterForEvent(eventName: String, eventHandler: BelsarioEventHandler) {
        Logger.d(TAG, "Unregister event handler = $eventHandler for event = $eventName")
        // An emptied set is removed from the map, so later events of this name go to the app
        // adapter.
        handlersByEvent[eventName]?.remove(eventHandler)
        if (handlersByEvent[eventName]?.isEmpty() == true) handlersByEvent.remove(eventName)
    }

    fun sendEventWithName(name: String, data: JSONObject) {
        Logger.i(TAG, "Send event = $name with data = $data, screenController = ${managerBelsarioCallback.getScreenController()}")
        // Nothing is queued: an event sent before the controller exists or is initialized is
        // simply lost.
        val screenController = managerBelsarioCallback.getScreenController()
        if (screenController != null) {
            if (screenController.isInitialized()) {
                screenController.sendEvent(name, data)
            } else {
                Log.w(TAG, "Ignoring sendEventWithName API call as the SDK not ready yet or it's disabled")
            }
        } else {
            Log.w(TAG, "Ignoring sendEventWithName API call as the screen controller is not initialised")
        }
    }

    fun onEvent(event: CustomEvent) {
        Logger.d(TAG, "onEvent invoked with event = $event")
        // look in the registered handlers first
        val handlerList = handlersByEvent[event.getEventType()]
        if (handlerList != null) {
            // Handlers run synchronously on the calling thread, while the adapter path below is
            // posted to the UI thread.
            for (handler in handlerList) {
                Logger.d(TAG, "onEvent - propagating onEvent to handler = $handler")
                handler.onEvent(event)
            }
        } else {
            // otherwise hand the event to the app adapter
            Logger.d(TAG, "onEvent - propagating onEvent to app adapter = $appAdapter")
            // appAdapter is read when the posted block runs, so the adapter current at that moment
            // gets the event; if none is set, the event is lost.
            AsyncManager.runOnUI {
                appAdapter?.onEvent(event)
            }
        }
    }

    @VisibleForTesting
    fun getEventHandlers(): Map<String, Set<BelsarioEventHandler>> = handlersByEvent

    @VisibleForTesting
    fun getAppAdapter(): IAppAdapter? = appAdapter

    interface ScreenControllerProvider {
        fun getScreenController(): BaseScreenController?
    }

    companion object {
        private const val TAG = "VZBSDK_EventManager"
    }
}
