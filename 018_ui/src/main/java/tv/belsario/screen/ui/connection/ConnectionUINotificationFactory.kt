package tv.belsario.screen.ui.connection

import android.content.Context
import tv.belsario.config.api.ConfigManager
import tv.belsario.screen.router.api.model.BelsarioNotification
import tv.belsario.screen.router.api.model.factory.BelsarioNotificationFactory

/**
 * ConnectionUINotificationFactory - A factory that encapsulates all notification creation logic.
 *
 * This class implements BelsarioNotificationFactory and is registered with the
 * router once during provider initialization.
 */
class ConnectionUINotificationFactory : BelsarioNotificationFactory {

    override fun createNotification(context: Context): BelsarioNotification {
        // Same key and default as the connected modal, read again on each call. 10 seconds becomes
        // 10000 ms for the builder.
        val timeoutInSeconds = ConfigManager.getInstance().getFeatureIntegerConfig(
            "status.modal.behaviour.connection.statuses.connected.timeoutInSeconds",
            10
        )

        val notificationBuilder = ConnectionModalBuilders.createConnectedDeviceNotification(
            timeoutMs = timeoutInSeconds * 1000
        )

        return notificationBuilder(context)
    }
}
