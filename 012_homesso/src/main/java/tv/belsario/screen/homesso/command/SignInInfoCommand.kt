/*
 * Wraps the adapter's sign-in info lookup in a Command. The timeout is read from feature config
 * when the command is constructed, and each execute hands its callback straight to the adapter.
 */
package tv.belsario.screen.homesso.command

import tv.belsario.config.api.ConfigManager
import tv.belsario.screen.homesso.IBelsarioHomeSSOAdapter
import tv.belsario.screen.homesso.model.BelsarioSignInInfo
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback

/**
 * Internal command to get signin info from the adapter
 */
internal class SignInInfoCommand(private val adapter: IBelsarioHomeSSOAdapter) :
    Command<List<BelsarioSignInInfo>>() {

    companion object {
        private const val TIMEOUT_KEY = "api.timeout"
        /**
         * Passed as the fallback value for the config lookup; 60000 ms is one minute.
         */
        private const val DEFAULT_TIMEOUT_MS = 60000
    }

    init {
        val timeout = ConfigManager.getInstance()
            .getFeatureIntegerConfig(
                TIMEOUT_KEY,
                DEFAULT_TIMEOUT_MS
            )
        setTimeout(timeout)
    }

    override fun action(callback: ICommandCallback<List<BelsarioSignInInfo>>) {
        adapter.getSignInInfo(callback)
    }
}
