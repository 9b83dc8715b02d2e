/*
 * Final delegate of the init chain: it records execution-time values into the shared init state,
 * keeps the app adapter and prepares a screen controller. Only init has effects. getAppAdapter and
 * getScreenController return null until init or setScreenController has run, and
 * initAppStateMonitor does nothing here.
 */
package tv.belsario.screen.init.implementations;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.controller.screen.base.BaseScreenController;
import tv.belsario.screen.controller.screen.factory.ScreenControllerFactory;
import tv.belsario.screen.init.base.BelsarioInitDelegate;
import tv.belsario.screen.init.state.BelsarioInitDelegateState;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class BelsarioInitDelegateCoreImpl extends BelsarioInitDelegate {

    private final AppStateMonitor appStateMonitor;
    private IAppAdapter appAdapter;
    private BaseScreenController screenController;

    /**
     * Keeps the monitor so that each init call can hand it to the state writer.
     */
    public BelsarioInitDelegateCoreImpl(@NonNull BelsarioInitDelegateState initState, @NonNull AppStateMonitor appStateMonitor) {
        super(initState);
        this.appStateMonitor = appStateMonitor;
    }

    @Override
    public void init(@NonNull Application application, @NonNull String appId, @NonNull IAppAdapter appAdapter, @NonNull BelsarioOptions options) {
        Logger.d(LOG_TAG, "Init core impl invoked with application = " + application +
                ", appId = " + appId + ", appAdapter = " + appAdapter + ", options = " + options);



        // Tracks init state information
        initState.getStateWriter().updateValuesAtExecution(appStateMonitor);

        // setup the screen controller
        this.appAdapter = appAdapter;

        // The controller is created once and reused by later init calls, and one injected through
        // setScreenController is never replaced. Each call still reruns initPreConfig with that
        // call's application, appId and adapter.
        if (null == screenController) {
            screenController = ScreenControllerFactory.create();
        }
        screenController.initPreConfig(application, appId, appAdapter);
    }

    @Override
    public void initAppStateMonitor(Application application) {
        // no-op for the core implementation
    }

    @Override
    @Nullable
    public IAppAdapter getAppAdapter() {
        return appAdapter;
    }

    @Override
    public BaseScreenController getScreenController() {
        return screenController;
    }

    @VisibleForTesting
    public void setScreenController(BaseScreenController screenController) {
        this.screenController = screenController;
    }
}
