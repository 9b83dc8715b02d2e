/*
 * Keeps one app-wide continuity status (plus a separate scoped one while a scope is open),
 * resolves every posted status against the configured rules, and pushes the result to the
 * on-screen modal or notification and then to subscribers. A posted status flows through post,
 * dispatchStatus, one of the two update methods, resolveStatus, updateUI and notifySubscribers.
 * Category providers, subscribers, the route name and a JSON UI state are kept here and shared
 * with other clients through the Belsario event manager. initialize must run first: it sets the
 * config, registers the "connection" provider and creates the smart prompt helpers that
 * requestSmartPrompt needs.
 */
package tv.belsario.screen.status.repackaged

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import tv.belsario.config.api.ConfigManager
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.event.BelsarioEventHandler
import tv.belsario.screen.api.messages.CustomEvent
import tv.belsario.screen.status.api.BelsarioContinuityStatus
import tv.belsario.screen.status.api.BelsarioContinuityStatusManager
import tv.belsario.screen.status.api.BelsarioContinuityStatusProvider
import tv.belsario.screen.status.api.config.BelsarioContinuityStatusConfig
import tv.belsario.screen.status.api.model.BelsarioSmartPromptOptions
import tv.belsario.screen.status.api.ui.BelsarioContinuityButton
import tv.belsario.screen.status.api.ui.BelsarioStatusActivity

/**
 * Central manager for Continuity Status.
 *
 * This manager handles:
 * - Status provider registration
 * - Status resolution and processing via rules
 * - Status distribution to subscribers
 * - UI updates for modal and notifications
 *
 */
class ContinuityStatusManagerImpl private constructor() : BelsarioContinuityStatusManager {

    /**
     * Set once by initialize. It makes a second initialize call a no-op and gates showSmartPrompt,
     * which would otherwise touch the lateinit helpers before they exist.
     */
    private var initialized = false
    /**
     * Null until initialize runs, so until then resolveStatus has no rules to apply and
     * isLoggingEnabled returns false.
     */
    private var config: BelsarioContinuityStatusConfig? = null

    /**
     * The stored status outside a scope. After a terminal status it holds that status's
     * resetStatus, not the terminal status itself.
     */
    private var currentStatus: BelsarioContinuityStatus? = null

    /**
     * The stored status inside a scope. startScope and stopScope set it back to null, and it holds
     * resetStatus after a terminal status.
     */
    private var scopedStatus: BelsarioContinuityStatus? = null

    /**
     * Decides whether scoped statuses go to scopedStatus and whether readers and new subscribers
     * see scopedStatus or currentStatus.
     */
    private var inScope = false

    // Current route name for tracking the app's current screen
    private var currentRoute = "content-browsing"

    // Current UI state containing key-value pairs of UI-specific state
    private var uiState: JSONObject = JSONObject()

    // Set of callbacks to be notified when UI state changes
    private val uiStateCallbacks = mutableSetOf<(JSONObject) -> Unit>()

    // Register event handler for UI state changes
    private fun registerUIStateEventHandler() {
        // Only incoming "tv.belsario.uistate" events reach the local uiStateCallbacks.
        // updateUIState sends the event out but does not call them. With no event manager, nothing
        // is registered.
        val belsarioEventManager = Belsario.getInstance().eventManager
        belsarioEventManager?.registerForEvent("tv.belsario.uistate", object : BelsarioEventHandler {
            override fun onEvent(event: CustomEvent) {
                if (event.eventType == "tv.belsario.uistate") {
                    // Replaces the whole UI state with the event's data. It does not merge the new
                    // keys into the old state.
                    uiState = event.eventData
                    AndroidActionLogger.instance.debug(
                        location = "ContinuityStatusManager",
                        action = "UI_STATE",
                        message = "Received UI state update from mobile: $uiState",
                        isLoggingEnabled = isLoggingEnabled()
                    )
                    // Notify all registered callbacks of the UI state change
                    for (callback in uiStateCallbacks.toList()) {
                        // Each callback runs inside its own try, so one throwing callback is
                        // logged and the rest are still called. Iterating a toList() snapshot lets
                        // a callback unsubscribe without breaking the loop.
                        try {
                            callback(uiState)
                        } catch (e: Exception) {
                            AndroidActionLogger.instance.error(
                                location = "ContinuityStatusManager",
                                action = "UI_STATE",
                                message = "Failed to notify UI state change callback",
                                exception = e,
                                isLoggingEnabled = isLoggingEnabled()
                            )
                        }
                    }
                }
            }
        })
    }

    // Sends route update to Belsario clients
    private fun sendRouteEvent(routeName: String) {
        // Sends nothing when the event manager is null. The route is still stored locally by
        // updateRoute.
        val belsarioEventManager = Belsario.getInstance().eventManager
        belsarioEventManager?.let {
            val eventData = JSONObject().apply {
                put("route_name", routeName)
            }
            it.sendEventWithName("tv.belsario.route", eventData)
        }
    }

    // Sends UI state change notification to other Belsario clients
    private fun sendUIStateEvent(uiState: JSONObject) {
        // Broadcasts the state object exactly as given, under the same event name the handler
        // above listens for.
        val belsarioEventManager = Belsario.getInstance().eventManager
        belsarioEventManager?.sendEventWithName("tv.belsario.uistate", uiState)
    }

    // Manages the UI presentation of the modal and notifications
    private val uiController = UISessionManager.getInstance()

    // Status provider for the connection category
    private val connectionStatusProvider = ConnectionStatusProvider()
 
    // Validates whether a smart prompt should be shown
    private lateinit var smartPromptChecker: SmartPromptChecker

    // Tracks smart prompt statistics
    private lateinit var smartPromptStatManager: SmartPromptStats

    /**
     * Maps category names to providers. A second createCategory with the same name replaces the
     * earlier provider. showSmartPrompt looks providers up here.
     */
    private val statusProviders = ConcurrentHashMap<String, BelsarioContinuityStatusProvider>()

    /**
     * A set, so adding the same callback instance twice keeps one entry, and that callback is
     * notified once per change.
     */
    private val subscribers = mutableSetOf<(BelsarioContinuityStatus) -> Unit>()

    /**
     * Routes a status based on scope.
     *
     * - If status is scoped and we're in a scope: it updates the scoped status
     * - Otherwise: it updates the current status
     *
     * In both cases the UI is updated and all subscribers are notified on a change.
     */
    private fun dispatchStatus(status: BelsarioContinuityStatus) {
        // A scoped status posted while no scope is open is treated as an ordinary status. It goes
        // to currentStatus and is resolved against it.
        if (status.isScoped && inScope) {
            updateScopedStatus(status)
        } else {
            updateCurrentStatus(status)
        }
    }

    /** 
     * Helper method to update the scoped status.
     * 
     * @param newStatus The new status to be set.
     */
    private fun updateScopedStatus(newStatus: BelsarioContinuityStatus) {
        // dispatchStatus only calls this while inScope, so this guard just returns without
        // changing anything when the method is reached outside a scope.
        if (!inScope) {
            AndroidActionLogger.instance.warning(
                location = "ContinuityStatusManager",
                action = "SCOPE_ERR",
                message = "Received scoped status but not in a scope",
                isLoggingEnabled = isLoggingEnabled()
            )
            return
        }
        // The previous scoped status may be null, for example right after startScope, and the
        // rules receive that null as prevStatus.
        val resolvedStatus = resolveStatus(scopedStatus, newStatus)

        // This equality check is what stops a repeat of the same status from redrawing the UI or
        // re-notifying subscribers.
        if (scopedStatus != resolvedStatus) {
            val savedStatus = scopedStatus

            AndroidActionLogger.instance.info(
                location = "ContinuityStatusManager",
                action = "CHANGE",
                message = "${savedStatus?.connectionStatus ?: "null"}/${savedStatus?.extendedStatus ?: "null"} " +
                        "-> $resolvedStatus, scoped status = ${if (resolvedStatus.isTerminal) resolvedStatus.resetStatus else resolvedStatus}",
                isLoggingEnabled = isLoggingEnabled()
            )

            // A terminal status is shown and sent once, but the stored value becomes its
            // resetStatus. The next post is therefore compared and resolved against the reset
            // state.
            scopedStatus = if(resolvedStatus.isTerminal) resolvedStatus.resetStatus else resolvedStatus

            // The UI and subscribers receive the resolved status itself. For a terminal status
            // that is the terminal value, not the reset value stored just above.
            updateUI(resolvedStatus)
            notifySubscribers(resolvedStatus)
        }
    }
    
    private fun updateCurrentStatus(newStatus: BelsarioContinuityStatus) {
        // Same flow as updateScopedStatus, but on currentStatus and with no scope check. Example:
        // current A, post B, a rule resolves to terminal T with resetStatus R; currentStatus
        // becomes R while the UI and subscribers get T.
        val resolvedStatus = resolveStatus(currentStatus, newStatus)

        if (currentStatus != resolvedStatus) {
            val savedStatus = currentStatus

            AndroidActionLogger.instance.info(
                location = "ContinuityStatusManager",
                action = "CHANGE",
                message = "${savedStatus?.connectionStatus ?: "null"}/${savedStatus?.extendedStatus ?: "null"} " +
                    "-> ${resolvedStatus}, current status = ${if (resolvedStatus.isTerminal) resolvedStatus.resetStatus else resolvedStatus}",
                isLoggingEnabled = isLoggingEnabled()
            )

            // Storing resetStatus means a later post equal to T still differs from the stored R.
            // That post is then shown and sent again.
            currentStatus = if(resolvedStatus.isTerminal) resolvedStatus.resetStatus else resolvedStatus

            updateUI(resolvedStatus)
            notifySubscribers(resolvedStatus)
        }
    }

    /**
     * Branch order sets priority. An open modal always gets the update first. Otherwise
     * shouldNotify decides between showing or updating a notification and dismissing one. An early
     * return here leaves updateUI only, so subscribers are still notified afterwards.
     */
    private fun updateUI(newStatus: BelsarioContinuityStatus) {
        // If modal is active, update it
        if (uiController.isModalActive()) {
            AndroidActionLogger.instance.debug(
                location = "ContinuityStatusManager",
                action = "UI_DISPLAY",
                message = "Updating active modal with status",
                isLoggingEnabled = isLoggingEnabled()
            )
            // While the modal is open, notifications are neither shown nor dismissed, whatever
            // shouldNotify says.
            uiController.updateModal(newStatus)
        }
        // If status should show notification
        else if (newStatus.shouldNotify) {
            // If notification is already showing, update it
            if (uiController.isNotificationShowing()) {
                AndroidActionLogger.instance.debug(
                    location = "ContinuityStatusManager",
                    action = "UI_DISPLAY",
                    message = "Updating active notification with status",
                    isLoggingEnabled = isLoggingEnabled()
                )
                uiController.updateNotification(newStatus)
            } else {
                // Show new notification
                AndroidActionLogger.instance.debug(
                    location = "ContinuityStatusManager",
                    action = "UI_DISPLAY",
                    message = "Showing new notification for status",
                    isLoggingEnabled = isLoggingEnabled()
                )
                
                // Get context from active button
                val activeButton = ContinuityButtonHolder.getButton()
                // The activity is reached through the registered button's context. With no
                // registered button, or no activity behind its context, the new notification is
                // skipped with a warning.
                val context = activeButton?.context?.let {
                    with(ContextUtils) { it.findActivity() }
                }
                
                // These guards apply only to showing a new notification. An already visible
                // notification is updated in the branch above even on the player or splash route.
                if (context != null) {
                    // Check if activity is still valid (not finishing/destroyed)
                    if (context is android.app.Activity && (context.isFinishing || context.isDestroyed)) {
                        AndroidActionLogger.instance.warning(
                            location = "ContinuityStatusManager",
                            action = "UI_DISPLAY",
                            message = "Activity is finishing/destroyed, skipping notification",
                            isLoggingEnabled = isLoggingEnabled()
                        )
                        return
                    }

                    // Routes are matched by exact string, so only "player" and "splash" suppress
                    // new notifications. The default "content-browsing" route allows them.
                    if (currentRoute == "player" || currentRoute == "splash") {
                        AndroidActionLogger.instance.debug(
                            location = "ContinuityStatusManager",
                            action = "UI_DISPLAY",
                            message = "In $currentRoute route, not showing notification",
                            isLoggingEnabled = isLoggingEnabled()
                        )
                        return
                    }

                    // Reached only when a notification is needed, none is showing, the activity is
                    // alive and the route allows it.
                    uiController.showNotification(
                        status = newStatus,
                        activityContext = context
                    )
                } else {
                    AndroidActionLogger.instance.warning(
                        location = "ContinuityStatusManager",
                        action = "UI_DISPLAY",
                        message = "No activity context available for notification",
                        isLoggingEnabled = isLoggingEnabled()
                    )
                }
            }
        }
        else if (uiController.isNotificationShowing()) {
            AndroidActionLogger.instance.debug(
                location = "ContinuityStatusManager",
                action = "UI_DISPLAY",
                message = "Dismissing active notification as status should not notify",
                isLoggingEnabled = isLoggingEnabled()
            )
            // A status with shouldNotify false hides a visible notification unless a modal is
            // open, since the modal branch is checked first.
            uiController.dismissNotification()
        }
        else {
            AndroidActionLogger.instance.debug(
                location = "ContinuityStatusManager",
                action = "UI_DISPLAY",
                message = "No active notification to dismiss",
                isLoggingEnabled = isLoggingEnabled()
            )
        }
    }
    
    /**
     * Helper method that resolves the status to be returned.
     */
    private fun resolveStatus(prevStatus: BelsarioContinuityStatus?, recentStatus: BelsarioContinuityStatus): BelsarioContinuityStatus {
        // Rules are tried in list order, and the first whose canResolve returns true produces the
        // result. Example: with rules [A, B], if A declines and B accepts, B.resolve decides and
        // any later rules are never asked.
        val rules = config?.rules ?: emptyList()

        for (rule in rules) {
            val nextRule = rule.canResolve(prevStatus, recentStatus)
            if (nextRule) {
                return rule.resolve(prevStatus, recentStatus)
            }
        }
        
        // With no config, no rules, or no rule accepting, the incoming status is used unchanged.
        return recentStatus
    }
    
    /**
     * Helper method to notify all subscribers of a status change.
     */
    private fun notifySubscribers(status: BelsarioContinuityStatus) {
        val subscriberCount = subscribers.size
        if (subscriberCount > 0) {
            AndroidActionLogger.instance.debug(
                location = "ContinuityStatusManager",
                action = "SEND",
                message = "To $subscriberCount subscribers: ${status.connectionStatus}/${status.extendedStatus}",
                isLoggingEnabled = isLoggingEnabled()
            )
        }

        // Iterates a snapshot, so a subscriber may unsubscribe during the call. A throwing
        // subscriber is logged, and the subscribers after it are still notified.
        for (subscriber in subscribers.toList()) {
            try {
                subscriber(status)
            } catch (e: Exception) {
                AndroidActionLogger.instance.error(
                    location = "ContinuityStatusManager",
                    action = "SEND_ERR",
                    message = "Failed to notify subscriber",
                    exception = e,
                    isLoggingEnabled = isLoggingEnabled()
                )
            }
        }
    }

    /**
     * Showing the smart prompt requires: initialization done, SDK in active mode,
     * a visible button must exist, smart prompt checks must return true,
     * a status provider must exist for the first requested category,
     * and that status provider must return a status instead of null,
     * status must not be terminal. The status is stored as the scoped status
     * if it is scoped and we are in a scope, otherwise as the current status.
     */
    private fun showSmartPrompt(options: BelsarioSmartPromptOptions, context: Context) {
        // Checked before anything else because smartPromptChecker and smartPromptStatManager are
        // lateinit fields set only by initialize. This error goes through a different logger and
        // ignores the logging flag.
        if (!initialized) {
            TaggedActionLogger.instance.error(
                tag = "ContinuityStatusManager",
                action = "SMART_PROMPT",
                message = "Status manager is not initialized"
            )
            return
        }

        if (!ConfigManager.getInstance().isActiveMode) {
            AndroidActionLogger.instance.warning(
                location = "ContinuityStatusManager",
                action = "SMART_PROMPT",
                message = "SDK is not in active mode, cannot show smart prompt",
                isLoggingEnabled = isLoggingEnabled()
            )
            return
        }

        val activeButton = ContinuityButtonHolder.getButton()
        AndroidActionLogger.instance.debug(
            location = "ContinuityStatusManager",
            action = "SMART_PROMPT",
            message = "Requesting focus for active button: ${activeButton?.hashCode()}",
            isLoggingEnabled = isLoggingEnabled()
        )
        
        if (activeButton == null) {
            AndroidActionLogger.instance.warning(
                location = "ContinuityStatusManager",
                action = "SMART_PROMPT",
                message = "No active button found to request focus",
                isLoggingEnabled = isLoggingEnabled()
            )
            return
        }

        if (activeButton.visibility != View.VISIBLE) {
            AndroidActionLogger.instance.warning(
                location = "ContinuityStatusManager",
                action = "SMART_PROMPT",
                message = "Active button is not visible, cannot show smart prompt",
                isLoggingEnabled = isLoggingEnabled()
            )
            return
        }

        // Only runs once the button exists and is visible. The checker receives the options and
        // the logging flag and may veto the prompt.
        if (!smartPromptChecker.shouldShow(options, isLoggingEnabled())) {
            AndroidActionLogger.instance.debug(
                location = "ContinuityStatusManager",
                action = "SMART_PROMPT",
                message = "Smart prompt checks failed",
                isLoggingEnabled = isLoggingEnabled()
            )
            return
        }

        val categories = options.categories
        // Only the first category in the options is used. An empty list ends the request with a
        // warning.
        val category = categories.firstOrNull() ?: run {
            AndroidActionLogger.instance.warning(
                location = "ContinuityStatusManager",
                action = "SMART_PROMPT",
                message = "No categories provided in options, cannot show smart prompt",
                isLoggingEnabled = isLoggingEnabled()
            )
            return
        }

        val statusProvider = statusProviders[category] ?: run {
            AndroidActionLogger.instance.warning(
                location = "ContinuityStatusManager",
                action = "SMART_PROMPT",
                message = "No provider found for category: $category",
                isLoggingEnabled = isLoggingEnabled()
            )
            return
        }

        // A provider may decline by returning null, and then no modal is launched.
        val status = statusProvider.handleSmartPromptRequest() ?: run {
            AndroidActionLogger.instance.warning(
                location = "ContinuityStatusManager",
                action = "SMART_PROMPT",
                message = "Provider returned null status for category: $category",
                isLoggingEnabled = isLoggingEnabled()
            )
            return
        }

        // Terminal statuses never open the prompt, so the store below never receives a terminal
        // value from here.
        if (status.isTerminal) {
            AndroidActionLogger.instance.warning(
                location = "ContinuityStatusManager",
                action = "SMART_PROMPT",
                message = "Status is terminal, cannot show smart prompt",
                isLoggingEnabled = isLoggingEnabled()
            )
            return
        }

        // Unlike post, this stores the provider's status directly. It does not go through
        // resolveStatus, updateUI or the subscriber notification.
        if (status.isScoped && inScope) {
            scopedStatus = status
        } else {
            currentStatus = status
        }

        // Record that the smart prompt is shown
        smartPromptStatManager.recordShown(category)

        // The shown count for the category was recorded just before this call. It is therefore
        // recorded even if launchStatusModal then finds no activity.
        launchStatusModal(options, activeButton)
    }

    private fun launchStatusModal(
        options: BelsarioSmartPromptOptions,
        button: BelsarioContinuityButton) {

        // Launch the status modal from the button's activity
        val buttonContext = button.context

        // The modal starts from the button's own activity, not from the context passed to
        // requestSmartPrompt.
        val activity = with(ContextUtils) { buttonContext.findActivity() }
        activity?.let {
            // The intent carries the modal size, the auto-dismiss timeout and the source tag
            // "SMART_PROMPT" from the options.
            val intent = BelsarioStatusActivity.createModalIntent(it, options.modalSize, options.autoDismissTimeoutMs, "SMART_PROMPT")
            it.startActivity(intent)
            AndroidActionLogger.instance.debug(
                location = "ContinuityStatusManager",
                action = "MODAL_LAUNCHED",
                message = "Status activity launched successfully"
            )

            // Notify the application that the cast button was selected
            val intent2 = Intent("ACTION_CAST_BUTTON_SELECTED").apply {
                putExtra("BUTTON_ID", button.getId())
            }
            // The broadcast goes through the local broadcast manager on the application context,
            // so only receivers registered in this app get BUTTON_ID.
            LocalBroadcastManager.getInstance(it.applicationContext)
                .sendBroadcast(intent2)
        } ?: run {
            AndroidActionLogger.instance.error(
                location = "ContinuityStatusManager",
                action = "MODAL_ERR",
                message = "Could not find activity context to launch modal",
                exception = null
            )
            return
        }
    }

    private fun isLoggingEnabled(): Boolean {
        // False until initialize stores a config, so calls made before initialization log nothing
        // through the flag-aware logger.
        return config?.enableLogging ?: false
    }

    /**
     * Singleton
     */
    companion object {

        @Volatile
        private var instance: ContinuityStatusManagerImpl? = null

        fun getInstance(): ContinuityStatusManagerImpl {
            // The fast path skips the lock once the instance exists.
            val current = instance
            if (current != null) {
                return current
            }
            // The second read inside the lock stops two threads that both saw null from creating
            // two instances.
            synchronized(this) {
                val updated = instance
                if (updated != null) {
                    return updated
                }
                val newInstance = ContinuityStatusManagerImpl()
                instance = newInstance
                return newInstance
            }
        }
    }

    // BELSARIO STATUS MANAGER LIFECYCLE

    override fun initialize(config: BelsarioContinuityStatusConfig) {
        // A repeated call returns at once, so the first config stays in effect and later configs
        // are ignored.
        if (initialized) {
            return
        }

        // The built-in "connection" provider is registered on every initialization. A later
        // createCategory("connection", …) would replace it.
        createCategory(
            statusCategory = "connection",
            statusProvider = connectionStatusProvider
        )

        this.config = config

        // The starting status is stored directly, without going through the rules, the UI or
        // subscribers. New subscribers receive it through the replay in subscribe.
        this.currentStatus = connectionStatusProvider.buildNotConnectedStatus()

        // The stats object is created first because the checker is constructed around it, so both
        // see the same counts.
        smartPromptStatManager = SmartPromptStats()
        smartPromptChecker = SmartPromptChecker(smartPromptStatManager)

        // Set before the event handler and QR setup, so smart prompts are allowed from this point
        // on.
        initialized = true

        // Register event handler for UI state changes
        registerUIStateEventHandler()

        val allowedSessionCreationModes = listOf("connect", "connect_and_search")
        
        // Passes the two session creation modes allowed here into the QR manager's setup.
        QRManager.getInstance().init(allowedSessionCreationModes)

        AndroidActionLogger.instance.info(
            location = "ContinuityStatusManager",
            action = "INIT",
            message = "",
            isLoggingEnabled = isLoggingEnabled())
    }

    override fun requestSmartPrompt(options: BelsarioSmartPromptOptions, activityContext: Context) {
        showSmartPrompt(options, activityContext)
    }

    override fun clearUI(activityContext: Context) {
        AndroidActionLogger.instance.info(
            location = "ContinuityStatusManager",
            action = "CLEAR_UI",
            message = "Clearing all UI components",
            isLoggingEnabled = isLoggingEnabled()
        )

        // Clear modal UI if active
        if (uiController.isModalActive()) {
            // Only an open modal is told to close, through a local broadcast. Notifications are
            // not touched here.
            val intent = Intent("ACTION_CLEAR_UI")
            LocalBroadcastManager.getInstance(activityContext.applicationContext).sendBroadcast(intent)
        }
    }

    /**
     * Updates the current route name for the app and notifies Belsario clients.
     * 
     * @param routeName The new route name to update
     */
    override fun updateRoute(routeName: String) {
        AndroidActionLogger.instance.info(
            location = "ContinuityStatusManager",
            action = "UPDATE_ROUTE",
            message = "Updating route to: $routeName",
            isLoggingEnabled = isLoggingEnabled()
        )

        // Setting the same route again neither logs a change nor sends a route event.
        if (routeName == currentRoute) {
            AndroidActionLogger.instance.debug(
                location = "ContinuityStatusManager",
                action = "UPDATE_ROUTE",
                message = "Route name is same as current, no change",
                isLoggingEnabled = isLoggingEnabled()
            ) 
            return
        }

        currentRoute = routeName
        sendRouteEvent(routeName)
    }

    override fun getRoute(): String {
        return currentRoute
    }

    /**
     * Updates the app's UI state and notifies Belsario clients.
     * 
     * @param state The new UI state to update
     */
    override fun updateUIState(state: JSONObject) {
        AndroidActionLogger.instance.info(
            location = "ContinuityStatusManager",
            action = "UPDATE_UI_STATE",
            message = "Updating ui state: $state, current ui state: ${this.uiState}",
            isLoggingEnabled = isLoggingEnabled()
        )

        // Replaces the state locally and sends it out. Local uiStateCallbacks are not called here,
        // only when a matching event arrives through the handler.
        this.uiState = state
        sendUIStateEvent(state)
    }

    override fun getUIState(): JSONObject {
        return this.uiState
    }

    override fun subscribeToUIStateChanges(callback: (JSONObject) -> Unit): () -> Unit {
        AndroidActionLogger.instance.info(
            location = "ContinuityStatusManager",
            action = "SUB_UI_STATE",
            message = "",
            isLoggingEnabled = isLoggingEnabled())
        // Set semantics: the same callback instance is stored once, and the returned function
        // removes it by that identity.
        uiStateCallbacks.add(callback)
        // The returned closure holds the callback, so calling it has the same effect as
        // unsubscribeFromUIStateChanges.
        return {
            // Return an unsubscribe function
            unsubscribeFromUIStateChanges(callback)
        }
    }

    override fun unsubscribeFromUIStateChanges(callback: (JSONObject) -> Unit) {
        AndroidActionLogger.instance.info(
            location = "ContinuityStatusManager",
            action = "UNSUB_UI_STATE",
            message = "",
            isLoggingEnabled = isLoggingEnabled())
        uiStateCallbacks.remove(callback)
    }

    override fun createCategory(
        statusCategory: String, statusProvider: BelsarioContinuityStatusProvider
    ) {
        // Registering for a name already present replaces that provider. Nothing is dispatched
        // when a category is added.
        statusProviders[statusCategory] = statusProvider
    }

    override fun post(status: BelsarioContinuityStatus) {
        AndroidActionLogger.instance.debug(
            location = "ContinuityStatusManager",
            action = "POST",
            message = "Posting status: $status",
            isLoggingEnabled = isLoggingEnabled()
        )
        // Posting is synchronous: the UI update and every subscriber callback run on the caller's
        // thread before post returns.
        dispatchStatus(status)
    }

    override fun startScope() {
        AndroidActionLogger.instance.info(
            location = "ContinuityStatusManager",
            action = "START_SCOPE",
            message = "Starting new scope",
            isLoggingEnabled = isLoggingEnabled())
        // Calling startScope while already in a scope starts over, dropping the old scoped status
        // instead of nesting scopes.
        if (inScope) {
            AndroidActionLogger.instance.warning(
                location = "ContinuityStatusManager",
                action = "START_SCOPE",
                message = "Already in a scope, cleaning up scoped status",
                isLoggingEnabled = isLoggingEnabled())
            // Clear previous scoped status as we're starting a new scope
            scopedStatus = null
        }

        // Scoped statuses posted from now on go to scopedStatus. Non-scoped ones still update
        // currentStatus.
        inScope = true
    }

    override fun stopScope() {
        AndroidActionLogger.instance.info(
            location = "ContinuityStatusManager",
            action = "STOP_SCOPE",
            message = "Stopping current scope",
            isLoggingEnabled = isLoggingEnabled())
        if (!inScope) {
            AndroidActionLogger.instance.warning(
                location = "ContinuityStatusManager",
                action = "STOP_SCOPE",
                message = "Not in a scope, nothing to stop",
                isLoggingEnabled = isLoggingEnabled())
            return
        }

        // After this, getCurrentStatus and new subscribers see currentStatus again. Scoped
        // statuses posted later go to currentStatus.
        inScope = false
        scopedStatus = null
    }

    override fun subscribe(callback: (BelsarioContinuityStatus) -> Unit): () -> Unit {
        AndroidActionLogger.instance.info(
            location = "ContinuityStatusManager",
            action = "SUB",
            message = "",
            isLoggingEnabled = isLoggingEnabled())
        // Added before the replay, so the new callback also appears in the subscriber set while
        // its first status is delivered.
        subscribers.add(callback)

        // The replay follows inScope. Inside a scope with no scoped status yet, nothing is
        // replayed, even when currentStatus is set.
        if (inScope) {
            scopedStatus?.let { status ->
                AndroidActionLogger.instance.debug(
                    location = "ContinuityStatusManager",
                    action = "SEND_INIT",
                    message = "To new subscriber (scoped): ${status.connectionStatus}/${status.extendedStatus}",
                    isLoggingEnabled = isLoggingEnabled()
                )
                try {
                    callback(status)
                } catch (e: Exception) {
                    AndroidActionLogger.instance.error(
                        location = "ContinuityStatusManager",
                        action = "SEND_ERR",
                        message = "Failed to notify new subscriber",
                        exception = e,
                        isLoggingEnabled = isLoggingEnabled()
                    )
                }
            }
        } else {
            // Outside a scope the replay is currentStatus, which is set from initialize onward and
            // can be a stored resetStatus.
            currentStatus?.let { status ->
                AndroidActionLogger.instance.debug(
                    location = "ContinuityStatusManager",
                    action = "SEND_INIT",
                    message = "To new subscriber: ${status.connectionStatus}/${status.extendedStatus}",
                    isLoggingEnabled = isLoggingEnabled()
                )
                try {
                    callback(status)
                } catch (e: Exception) {
                    AndroidActionLogger.instance.error(
                        location = "ContinuityStatusManager",
                        action = "SEND_ERR",
                        message = "Failed to notify new subscriber",
                        exception = e,
                        isLoggingEnabled = isLoggingEnabled()
                    )
                }
            }
        }

        // Return an unsubscribe function
        return {
            unsubscribe(callback)
        }
    }

    override fun unsubscribe(callback: (BelsarioContinuityStatus) -> Unit) {
        AndroidActionLogger.instance.info(
            location = "ContinuityStatusManager",
            action = "UNSUB",
            message = "",
            isLoggingEnabled = isLoggingEnabled())
        subscribers.remove(callback)
    }

    override fun getCurrentStatus(): BelsarioContinuityStatus? {
        AndroidActionLogger.instance.debug(
            location = "ContinuityStatusManager",
            action = "GET_CURRENT_STATUS",
            message = "isInScope = $inScope scopedStatus = $scopedStatus currentStatus = $currentStatus",
            isLoggingEnabled = isLoggingEnabled()
        )
        // Inside a scope, a null scopedStatus falls back to currentStatus. Example: right after
        // startScope this returns the current status until a scoped one arrives.
        return if (inScope) scopedStatus ?: currentStatus else currentStatus
    }
}
