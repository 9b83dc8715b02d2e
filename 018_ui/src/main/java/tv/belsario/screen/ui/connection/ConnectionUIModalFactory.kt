/*
 * Builds one of two large connection modals, chosen by a flag fixed when the factory is
 * constructed. Title and description are read from ConfigManager with built-in fallbacks. The
 * connected variant also reads a timeout. These values go to ConnectionModalBuilders, whose
 * returned lambda is invoked at once with the caller's context.
 */
package tv.belsario.screen.ui.connection

import android.content.Context
import tv.belsario.config.api.ConfigManager
import tv.belsario.screen.router.api.model.BelsarioModal
import tv.belsario.screen.router.api.model.factory.BelsarioModalFactory
import tv.belsario.screen.ui.R

/**
 * ConnectionUIModalFactory - A factory that encapsulates all modal creation logic.
 *
 * This class implements BelsarioModalFactory and contains all the hardcoded
 * config values and modal builder logic. The factory is registered with the
 * router once during provider initialization, keeping the registration clean.
 */
class ConnectionUIModalFactory(
    private val isConnected: Boolean
) : BelsarioModalFactory {

    /**
     * Config is read again on every call, so changed values apply to the next modal this factory
     * creates.
     */
    override fun createModal(context: Context): BelsarioModal {
        return if (isConnected) {
            createConnectedModal(context)
        } else {
            createNotConnectedModal(context)
        }
    }

    private fun createNotConnectedModal(context: Context): BelsarioModal {
        val title = ConfigManager.getInstance().getFeatureStringConfig(
            "status.modal.appearance.connection.notConnected.large.title",
            "Better experience with TV + Mobile"
        )

        val description = ConfigManager.getInstance().getFeatureStringConfig(
            "status.modal.appearance.connection.notConnected.large.description",
            "Scan the QR code with your phone to easily cast videos and control this TV App"
        )

        // The not-connected variant passes a fixed QR code context of "connect" and the app logo
        // icon.
        val modalBuilder = ConnectionModalBuilders.createNotConnectedModal(
            title = title,
            description = description,
            qrCodeContext = "connect",
            mobileAppIconResId = R.drawable.omni_app_logo,
        )

        return modalBuilder(context)
    }

    private fun createConnectedModal(context: Context): BelsarioModal {
        val title = ConfigManager.getInstance().getFeatureStringConfig(
            "status.modal.appearance.connection.connected.large.title",
            "Better experience with TV + Mobile"
        )

        val description = ConfigManager.getInstance().getFeatureStringConfig(
            "status.modal.appearance.connection.connected.large.description",
            "Use any connected device to start casting and control playback"
        )

        // The same timeout key and default are used by the connected notification factory.
        val timeoutInSeconds = ConfigManager.getInstance().getFeatureIntegerConfig(
            "status.modal.behaviour.connection.statuses.connected.timeoutInSeconds",
            10
        )

        // The device list is always empty here. The seconds value is scaled to milliseconds, so
        // the default 10 becomes 10000.
        val modalBuilder = ConnectionModalBuilders.createConnectedModal(
            title = title,
            description = description,
            deviceItems = emptyList(),
            castIconResId = R.drawable.vzb_cast_icon_connected,
            timeoutMs = timeoutInSeconds * 1000
        )

        // Invoking the lambda here runs the builder synchronously within createModal.
        return modalBuilder(context)
    }
}
