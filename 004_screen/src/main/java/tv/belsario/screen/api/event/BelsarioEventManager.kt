package tv.belsario.screen.api.event

import android.util.Log

import androidx.annotation.VisibleForTesting

import org.json.JSONObject

import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.adapter.IAppAdapter
import tv.belsario.screen.api.messages.CustomEvent
import tv.belsario.screen.controller.ScreenController
import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.Logger

/**
 * [BelsarioEventManager] class is responsible for:
 * - Registering for incoming events from companion app
 * - Sending events to companion app
 * - Propagating incoming events to registered event handlers and/or app adapter
 */
internal class BelsarioEventManager {

    companion object {
        private const val LOG_TAG = "VZBSDK_EventManager"
    }

    private var appAdapter: IAppAdapter? = null
    private val eventHandlers: MutableMap<String, MutableSet<BelsarioEventHandler>> = hashMapOf()

    fun setAppAdapter(appAdapter: IAppAdapter) {
        Logger.d(LOG_TAG, "Set app adapter invoked with app adapter = $appAdapter")
        this.appAdapter = appAdapter
    }

    fun registerForEvent(eventName: String, eventHandler: BelsarioEventHandler) {
        Logger.d(LOG_TAG, "Register event handler = $eventHandler for event = $eventName")
        // A set holds each handler, so registering the same handler twice for one event still
        // calls it only once.
        val eventHandlerList =
            eventHandlers[eventName]?: hashSetOf<BelsarioEventHandler>()
        eventHandlerList.add(eventHandler)
        eventHandlers[eventName] = eventHandlerList
    }

    fun unregisterForEvent(eventName: String, eventHandler: BelsarioEventHandler) {
        Logger.d(LOG_TAG, "Unregister event handler = $eventHandler for event = $eventName")
        // An emptied set is taken out of the map, so later events of this type go to the app
        // adapter.
        if (eventHandlers.containsKey(eventName)) {
            eventHandlers[eventName]?.remove(eventHandler)
            if (eventHandlers[eventName]?.isEmpty() == true) {
                eventHandlers.remove(eventName)
            }
        }
    }

    fun sendEventWithName(name: String, data: JSONObject) {
        Logger.i(
            LOG_TAG,
            "Send event = $name with data = $data, screenController = ${ScreenController.getInstance()}"
        )
        // An event sent while the SDK is inactive is dropped after the warning, not queued for
        // later.
        if (!ScreenController.getInstance().isSdkActive()) {
            Log.w(LOG_TAG, "Ignoring sendEventWithName API call as the SDK not ready yet or it's disabled")
            return
        }
        ScreenController.getInstance().sendEvent(name, data)
    }

    /** Propagates an incoming event to the handlers registered for its type, or to the app adapter if there are none
     * @param event [CustomEvent] object
     */
    fun onEvent(event: CustomEvent) {
        Logger.d(LOG_TAG, "onEvent invoked with event = $event")
        val eventHandlerList = eventHandlers[event.eventType]
        if (null != eventHandlerList) {
            // Registered handlers run synchronously on the calling thread. Only the app-adapter
            // path below is posted to the UI thread.
            eventHandlerList.forEach {handler: BelsarioEventHandler ->
                Logger.d(LOG_TAG, "onEvent - propagating onEvent to handler = $handler")
                handler.onEvent(event)
            }
        } else {
            Logger.d(LOG_TAG, "onEvent - propagating onEvent to app adapter = $appAdapter")
            // The adapter is read when the posted block runs, not when the event arrives. Both the
            // app adapter and the adapter chain receive the event.
            AsyncManager.runOnUI {
                appAdapter?.onEvent(event)
                Belsario.getInstance().adapterChain.onEvent(event)
            }
        }
    }

    @VisibleForTesting
    fun getEventHandlers(): Map<String, Set<BelsarioEventHandler>> {
        // This returns the backing map itself, so later registrations show up in it.
        return eventHandlers
    }

    @VisibleForTesting
    fun getAppAdapter(): IAppAdapter? {
        return appAdapter
    }
}
