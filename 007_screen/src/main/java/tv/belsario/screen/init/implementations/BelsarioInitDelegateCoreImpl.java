package tv.belsario.screen.init.implementations;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.base.BelsarioInitDelegate;
import tv.belsario.screen.init.state.BelsarioInitDelegateState;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Innermost delegate. It records execution state and then hands off to ScreenController.init for
 * the actual SDK start.
 */
public class BelsarioInitDelegateCoreImpl extends BelsarioInitDelegate {

    private ScreenController screenController;
    private IAppAdapter appAdapter;

    private final AppStateMonitor appStateMonitor;

    public BelsarioInitDelegateCoreImpl(
            @NonNull BelsarioInitDelegateState initState,
            @NonNull AppStateMonitor appStateMonitor) {
        super(initState);
        this.appStateMonitor = appStateMonitor;
    }

    @Override
    public void init(@NonNull Application application,
                     @NonNull String appId,
                     @NonNull IAppAdapter appAdapter,
                     @NonNull BelsarioOptions options) {

        Logger.d("VZBSDK_BelsarioInitDelegate", "Init core impl invoked with application = " + application +
                ", appId = " + appId +
                ", appAdapter = " + appAdapter +
                ", options = " + options);

        // Recorded before ScreenController.init, so the execution app state and timestamp are set
        // even if that call throws.
        initState.getStateWriter().updateValuesAtExecution(appStateMonitor);

        // Kept for getAppAdapter, which returns null until init has run.
        this.appAdapter = appAdapter;

        // Fetched lazily so that a controller injected through setScreenController is used instead
        // of the shared instance.
        if (null == screenController) {
            screenController = ScreenController.getInstance();
        }
        screenController.init(application, appId, options);
    }

    @Override
    public void initAppStateMonitor(Application app) {
        // Intentionally empty in the core implementation.
    }

    @Nullable
    @Override
    public IAppAdapter getAppAdapter() {
        return appAdapter;
    }

    @VisibleForTesting
    public void setScreenController(ScreenController screenController) {
        this.screenController = screenController;
    }
}
