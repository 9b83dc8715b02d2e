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
 * This class is responsible for constructing the chain of {@link BelsarioInitDelegate} extensions
 * around the core implementation.
 */
public class BelsarioInitDelegateFactory {

    private BelsarioInitDelegate coreImpl;
    private BelsarioInitDelegateState initState;
    private AppStateMonitor appStateMonitor;

    /**
     * Each call builds a new chain of extensions. The state, the core and the monitor are created
     * only when none was set earlier, so a core built on an earlier call shares the state with
     * the new extensions; one injected through setCoreImpl keeps the state it was built with.
     */
    @NonNull
    public BelsarioInitDelegate createInitDelegate() {

        if (null == initState) {
            initState = new BelsarioInitDelegateState();
        }

        // A monitor injected through setAppStateMonitor takes precedence over the shared
        // singleton.
        if (null == appStateMonitor) {
            appStateMonitor = AppStateMonitor.getInstance();
        }

        if (null == coreImpl) {
            coreImpl = new BelsarioInitDelegateCoreImpl(initState, appStateMonitor);
        }

        // setup the relationship between extensions
        BaseBelsarioInitDelegateExtension lastExtension = new InitAppStateExtension(coreImpl, initState, appStateMonitor);
        // Each extension wraps the previous one, so the last one built is outermost and sees every
        // call first, and the core is reached last. Changing this order changes which extension
        // runs first.
        lastExtension = new InitTriggerTestExtension(lastExtension, initState);
        lastExtension = new InitOptionsExtension(lastExtension, initState);
        lastExtension = new InitValidatorExtension(lastExtension, initState);
        lastExtension.log();
        return lastExtension;

    }

    @VisibleForTesting
    public void setCoreImpl(BelsarioInitDelegate coreImpl) {
        this.coreImpl = coreImpl;
    }

    @VisibleForTesting
    public void setAppStateMonitor(AppStateMonitor appStateMonitor) {
        this.appStateMonitor = appStateMonitor;
    }
}
