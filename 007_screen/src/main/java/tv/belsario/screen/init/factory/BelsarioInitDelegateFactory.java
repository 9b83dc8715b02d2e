package tv.belsario.screen.init.factory;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.screen.init.base.BelsarioInitDelegate;
import tv.belsario.screen.init.extensions.BaseBelsarioInitDelegateExtension;
import tv.belsario.screen.init.extensions.InitAppStateExtension;
import tv.belsario.screen.init.extensions.InitOptionsExtension;
import tv.belsario.screen.init.extensions.InitValidatorExtension;
import tv.belsario.screen.init.extensions.test.InitTriggerTestExtension;
import tv.belsario.screen.init.implementations.BelsarioInitDelegateCoreImpl;
import tv.belsario.screen.init.state.BelsarioInitDelegateState;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Builds the init delegate as a chain. The core implementation is innermost, the extensions wrap
 * it, and all of them share one BelsarioInitDelegateState.
 */
public class BelsarioInitDelegateFactory {

    private BelsarioInitDelegate coreImpl;

    private AppStateMonitor appStateMonitor;

    public BelsarioInitDelegateFactory() {}

    @NonNull
    public BelsarioInitDelegate createInitDelegate() {

        /********************************************************************************************
         * Belsario Init Delegate State
         *******************************************************************************************/
        BelsarioInitDelegateState initState = new BelsarioInitDelegateState();

        /********************************************************************************************
         * App State Monitor
         *******************************************************************************************/
        if (null == appStateMonitor) {
            // A monitor injected through setAppStateMonitor wins. Otherwise the shared instance is
            // fetched once and kept for later calls.
            appStateMonitor = AppStateMonitor.getInstance();
        }

        /********************************************************************************************
         * Belsario Init Delegate Core Implementation
         *
         * This execution does two things:
         * (a) Invoke ScreenController.init() that results in Belsario SDK initialization
         * (b) Update the state information that is used for smart initialization
         *******************************************************************************************/
        if (null == coreImpl) {
            // Built only on the first call or injected through setCoreImpl. Later calls wrap this
            // same core again.
            coreImpl = new BelsarioInitDelegateCoreImpl(initState, appStateMonitor);
        }

        /********************************************************************************************
         * Belsario Init Delegate Extensions
         *******************************************************************************************/
        BaseBelsarioInitDelegateExtension extension = new InitAppStateExtension(coreImpl, initState, appStateMonitor);
        // Each extension wraps the one built before it. The last one built is the outermost, so
        // reordering these lines changes the stack.
        extension = new InitTriggerTestExtension(extension, initState);
        extension = new InitOptionsExtension(extension, initState);
        extension = new InitValidatorExtension(extension, initState);

        /********************************************************************************************
         * Log Init Delegate Extension Stack
         *******************************************************************************************/
        extension.logExtensionsStack();

        // Callers get the outermost extension, never the core directly.
        return extension;
    }

    /**
     * Takes effect only if called before createInitDelegate, because the null check there skips
     * creation.
     */
    @VisibleForTesting
    public void setCoreImpl(BelsarioInitDelegate coreImpl) {
        this.coreImpl = coreImpl;
    }

    @VisibleForTesting
    public void setAppStateMonitor(AppStateMonitor appStateMonitor) {
        this.appStateMonitor = appStateMonitor;
    }
}
