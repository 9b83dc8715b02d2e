/*
 * Routes continuity UI requests for the app from a single process-wide instance. init must run
 * first: it builds the connection UI provider and smart prompt components, hooks the router's
 * session dismissal to clearUI, and sets up the QR manager. Smart prompt requests pass through
 * initialization, SDK active mode, active-button visibility and checker gates before launching the
 * status activity and broadcasting the selected button. Notifications are shown or updated through
 * the session manager against the active button's activity. The session manager's modal and
 * notification state and the registry's active button are shared by every path.
 */
package tv.belsario.screen.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import tv.belsario.config.api.ConfigManager
import tv.belsario.screen.router.api.BelsarioContinuityRouter
import tv.belsario.screen.router.api.model.factory.BelsarioNotificationFactory
import tv.belsario.screen.ui.api.BelsarioContinuityButton
import tv.belsario.screen.ui.api.BelsarioContinuityUIManager
import tv.belsario.screen.ui.api.BelsarioStatusActivity
import tv.belsario.screen.ui.api.model.BelsarioSmartPromptOptions
import tv.belsario.screen.ui.button.ContinuityButtonRegistry
import tv.belsario.screen.ui.connection.ConnectionUIProvider
import tv.belsario.screen.ui.modals.utils.QRManager
import tv.belsario.screen.ui.session.UISessionManager
import tv.belsario.screen.ui.smartPrompt.SmartPromptChecker
import tv.belsario.screen.ui.smartPrompt.SmartPromptStatManager
import tv.belsario.screen.ui.utils.ContextUtils
import tv.belsario.screen.ui.utils.LogUtils
import tv.belsario.utils.Logger

/**
 * Singleton implementation of BelsarioContinuityUIManager
 * Manages the initialization and routing of UI events and smart prompt
 */
class BelsarioContinuityUIManagerImpl private constructor() : BelsarioContinuityUIManager {

    companion object {
        private const val TAG = "ContinuityUIManager"
        private const val ENTRY_POINT = "SMART_PROMPT"

        // UI Manager action identifiers for logging
        private const val ACTION_INIT = "INIT"
        private const val ACTION_PROMPT = "PROMPT"
        private const val ACTION_CLEAR = "CLEAR"
        private const val ACTION_SHOW_NOTIF = "SHOW-NOTIF"
        private const val ACTION_DISM_NOTIF = "DISM-NOTIF"

        /**
         * Volatile lets the unlocked first read see an instance published by another thread.
         */
        @Volatile
        private var INSTANCE: BelsarioContinuityUIManagerImpl? = null

        val instance: BelsarioContinuityUIManagerImpl
            get() = INSTANCE ?: synchronized(this) {
                // Second null check inside the lock stops two racing threads from each creating an
                // instance.
                INSTANCE ?: BelsarioContinuityUIManagerImpl().also { INSTANCE = it }
            }
    }

    // Components
    private var connectionUIProvider: ConnectionUIProvider? = null
    private val router: BelsarioContinuityRouter = BelsarioContinuityRouter.getInstance()
    private val uiSessionManager: UISessionManager = UISessionManager.getInstance()
    /**
     * Both are assigned only in init, and read only in handleSmartPrompt after its isInitialized
     * check.
     */
    private lateinit var smartPromptChecker: SmartPromptChecker
    private lateinit var smartPromptStatManager: SmartPromptStatManager

    // State
    private var isInitialized = false


    override fun init(context: Context) {
        // Calls after the first return here, so the context passed to later calls is ignored.
        if (isInitialized) {
            return
        }
        isInitialized = true
        Logger.d(TAG, ACTION_INIT, "")

        // Initialize managers
        val applicationContext = context.applicationContext
        // The provider gets the application context, so it keeps no reference to the calling
        // activity.
        connectionUIProvider = ConnectionUIProvider(applicationContext)

        // Initialize smart prompt manager
        smartPromptStatManager = SmartPromptStatManager()
        // The checker shares the stat manager instance that handleSmartPrompt records shown
        // prompts into.
        smartPromptChecker = SmartPromptChecker(smartPromptStatManager)

        // Set session dismissal listener
        router.setSessionDismissalListener {
            // clearUI only takes the application context from its argument, so passing the
            // captured application context works.
            clearUI(applicationContext)
        }

        // Initialize QR Manager with default contexts
        val defaultContexts = listOf(
            "connect",
            "connect_and_search"
        )
        // The QR manager is initialized with two context names.
        QRManager.getInstance().initialize(defaultContexts)
    }

    override fun requestSmartPrompt(options: BelsarioSmartPromptOptions, activityContext: Context) {
        Logger.d(
            TAG, ACTION_PROMPT,
            "forceShow=${options.forceShow}, autoDismissTimeoutMs=${options.autoDismissTimeoutMs}"
        )
        handleSmartPrompt(options, activityContext)
    }

    override fun showNotification(factory: BelsarioNotificationFactory) {
        Logger.d(TAG, ACTION_SHOW_NOTIF, "")
        // An active modal takes precedence, so the notification is dropped rather than queued.
        if (uiSessionManager.hasActiveModal()) {
            Logger.d(TAG, ACTION_SHOW_NOTIF, "modal active, skipping")
            return
        }

        // Find active button to get context
        val activityContext = ContinuityButtonRegistry.getActiveButton()
            ?.context
            ?.let { ContextUtils.getActivityContext(it) }
        // Null when there is no active button or ContextUtils finds no activity behind its
        // context.
        if (activityContext == null) {
            Logger.d(TAG, ACTION_SHOW_NOTIF, "no activity context")
            return
        }

        // Check if activity is still valid (not finishing/destroyed)
        if (activityContext is Activity && (activityContext.isFinishing || activityContext.isDestroyed)) {
            Logger.d(TAG, ACTION_SHOW_NOTIF, "activity finishing/destroyed")
            return
        }

        // The factory runs before the existence check, so it builds a notification in both
        // branches; an existing one is updated in place instead of a second being shown.
        val notification = factory.createNotification(activityContext)
        if (uiSessionManager.hasActiveNotification()) {
            Logger.d(TAG, ACTION_SHOW_NOTIF, "updating existing")
            uiSessionManager.updateNotification(notification)
        } else {
            Logger.d(TAG, ACTION_SHOW_NOTIF, "showing new")
            uiSessionManager.showNotification(notification, activityContext)
        }
    }

    override fun dismissNotification() {
        Logger.d(TAG, ACTION_DISM_NOTIF, "")
        // Does nothing when no notification is showing.
        if (uiSessionManager.hasActiveNotification()) {
            uiSessionManager.dismissNotification()
        }
    }

    override fun clearUI(activityContext: Context) {
        Logger.d(TAG, ACTION_CLEAR, "")
        // The broadcast is sent only while a modal is active, and it reaches only receivers
        // registered with LocalBroadcastManager for this exact action string.
        if (uiSessionManager.hasActiveModal()) {
            val intent = Intent("ACTION_CLEAR_UI")
            val appContext = activityContext.applicationContext
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
        }
    }

    private fun handleSmartPrompt(options: BelsarioSmartPromptOptions, activityContext: Context) {
        // Guards the lateinit checker and stat manager, which exist only after init.
        if (!isInitialized) {
            LogUtils.e(TAG, ENTRY_POINT, "Status manager is not initialized")
            return
        }

        val configManager = ConfigManager.getInstance()
        // Active mode is read from ConfigManager on every request, so it can change between
        // prompts.
        val isSDKActive = configManager.isActiveMode
        if (!isSDKActive) {
            Logger.w(TAG, ENTRY_POINT, "SDK is not in active mode, cannot show smart prompt")
            return
        }

        // Get the active button from the registry
        val activeButton = ContinuityButtonRegistry.getActiveButton()
        Logger.d(TAG, ENTRY_POINT, "Requesting focus for active button: ${activeButton?.hashCode()}")

        // With no active button the prompt stops here; otherwise the button is cast to View and
        // any visibility other than VISIBLE, such as INVISIBLE or GONE, also stops it.
        if (activeButton == null) {
            Logger.w(TAG, ENTRY_POINT, "No active button found to request focus")
            return
        }

        // Check if button is visible
        if ((activeButton as View).visibility != View.VISIBLE) {
            Logger.w(TAG, ENTRY_POINT, "Active button is not visible, cannot show smart prompt")
            return
        }

        // Perform additional checks using the smart prompt checker
        if (!smartPromptChecker.shouldShowSmartPrompt(options)) {
            // A rejection here happens before the stat is logged, so rejected prompts are not
            // recorded as shown.
            Logger.d(TAG, ENTRY_POINT, "Smart prompt checks failed")
            return
        }

        // Log smart prompt shown
        smartPromptStatManager.logSmartPromptShown("connection")

        // Show the connection status modal directly
        showSmartPrompt(options, activeButton)
    }

    /**
     * The stat is logged before this runs, so a prompt counts as shown even when no activity
     * context is found and only the error is logged.
     */
    private fun showSmartPrompt(options: BelsarioSmartPromptOptions, activeButton: BelsarioContinuityButton) {
        val buttonContext = activeButton.context
        // Find the activity context from the button's context
        val activityContext = ContextUtils.getActivityContext(buttonContext)

        if (activityContext != null) {
            // Create and launch the BelsarioStatusActivity
            val intent = BelsarioStatusActivity.createModalIntent(
                activityContext,
                options.autoDismissTimeoutMs,
                ENTRY_POINT
            )
            // Started from the activity context found behind the button's context, with the
            // auto-dismiss timeout and SMART_PROMPT entry point carried in the intent.
            activityContext.startActivity(intent)

            Logger.d("ContinuityUIManager", "MODAL_LAUNCHED", "Status activity launched successfully")

            // Broadcast to the active button that the cast button was selected
            val broadcastIntent = Intent("ACTION_CAST_BUTTON_SELECTED")
            // The id lets receivers tell which registered button was selected.
            broadcastIntent.putExtra("BUTTON_ID", activeButton.id)
            val appContext = activityContext.applicationContext
            LocalBroadcastManager.getInstance(appContext)
                .sendBroadcast(broadcastIntent)
        } else {
            // No activity is started and no broadcast is sent in this case.
            Logger.e("ContinuityUIManager", "MODAL_ERR", "Could not find activity context to launch modal")
        }
    }

}
