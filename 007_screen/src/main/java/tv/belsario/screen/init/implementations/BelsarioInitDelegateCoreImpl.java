/*
 * Sets up the core SDK. initialize records the execution-time state through the tracker and keeps
 * the app adapter so getAppAdapter can return it. It then opens the SDK id store, takes the
 * ScreenController singleton unless a test injected one, initializes that controller with the app
 * id and options, and only then reports success to the callback. prepare does nothing in this
 * implementation.
 */
package tv.belsario.screen.init.implementations;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.delegate.ScreenInitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.screen.storage.SdkIdStore;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class BelsarioInitDelegateCoreImpl extends ScreenInitDelegate {

    /**
     * Null until initialize runs, unless setScreenController injected a controller first; an
     * injected one is kept, because initialize only fetches the singleton when this field is null.
     */
    private ScreenController screenController;
    private IAppAdapter appAdapter;

    private final AppStateMonitor appStateMonitor;

    public BelsarioInitDelegateCoreImpl(
            @NonNull InitState initState,
            @NonNull AppStateMonitor appStateMonitor) {
        super(initState);
        this.appStateMonitor = appStateMonitor;
    }

    @Override
    public void initialize(@NonNull Application application,
                           @NonNull String appId,
                           @NonNull IAppAdapter appAdapter,
                           @NonNull BelsarioOptions options,
                           @NonNull ICommandCallback<Void> callback) {

        Logger.d("VZBSDK_BelsarioInitDelegate", "Init core impl invoked with application = " + application +
                ", appId = " + appId +
                ", appAdapter = " + appAdapter +
                ", options = " + options);

        // Done before any setup work, so the recorded execution state and time reflect the moment
        // this method was entered rather than after the store and controller were initialized.
        sdkContext.getTracker().updateValuesAtExecution(appStateMonitor);

        this.appAdapter = appAdapter;

        // Opens the store that keeps the SDK id across launches for the metrics defaults.
        SdkIdStore.INSTANCE.init(application);

        if (null == screenController) {
            screenController = ScreenController.getInstance();
        }
        // Runs on every initialize call, a repeated one included, against the same controller
        // instance held in the field.
        screenController.init(application, appId, options);

        // The sync controller now exists, so the caller can set up its session managers; config
        // fetch and sync connection go on asynchronously.
        callback.onSuccess(null);
    }

    @Override
    public void prepare(Application app) {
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
