package tv.belsario.screen.init.factory;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.screen.init.delegate.BaseInitDelegate;
import tv.belsario.screen.init.delegate.InitDispatcher;
import tv.belsario.screen.init.delegate.InitLifecycleHandler;
import tv.belsario.screen.init.delegate.InitStarter;
import tv.belsario.screen.init.delegate.ScreenInitDelegate;
import tv.belsario.screen.init.implementations.BelsarioInitDelegateCoreImpl;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Builds the init delegate as a chain. The core implementation is innermost, the extensions wrap
 * it, and all of them share one InitState.
 */
public class InitBuilder {

    private ScreenInitDelegate coreImpl;

    private InitState initState;

    private AppStateMonitor appStateMonitor;

    public InitBuilder() {}

    @NonNull
    public ScreenInitDelegate create() {

        /********************************************************************************************
         * Belsario Init Delegate State
         *******************************************************************************************/
        if (null == initState) {
            initState = new InitState();
        }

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
        BaseInitDelegate extension = new InitLifecycleHandler(coreImpl, initState, appStateMonitor);
        // Each extension wraps the one built before it. The last one built is the outermost, so
        // reordering these lines changes the stack.
        extension = new InitDispatcher(extension, initState);
        extension = new InitStarter(extension, initState);

        /********************************************************************************************
         * Log Init Delegate Extension Stack
         *******************************************************************************************/
        extension.logDelegateChain();

        // Callers get the outermost extension, never the core directly.
        return extension;
    }

    /**
     * Takes effect only if called before create, because the null check there skips
     * creation.
     */
    @VisibleForTesting
    public void setCoreImpl(ScreenInitDelegate coreImpl) {
        this.coreImpl = coreImpl;
    }

    @VisibleForTesting
    public void setAppStateMonitor(AppStateMonitor appStateMonitor) {
        this.appStateMonitor = appStateMonitor;
    }
}
