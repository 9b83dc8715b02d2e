/*
 * Innermost init delegate: records the trigger through the shared state's guard, initializes
 * SdkIdStore preferences, stores the app adapter, creates the screen controller if needed,
 * initializes it with the app id and the options' config proxy host, then reports success.
 * Repeated initialize calls reuse the controller but run its init again and replace the stored
 * adapter. prepare does nothing here.
 */
package tv.belsario.screen.repackaged;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class InitDelegateCoreImpl extends InitDelegate {

  public final AppStateMonitor appStateMonitor;
  public IAppAdapter appAdapter;
  public BaseScreenController core;

  public InitDelegateCoreImpl(@NonNull InitDelegateState state, @NonNull AppStateMonitor appStateMonitor) {
    super(state);
    this.appStateMonitor = appStateMonitor;
  }

  @Override
  public void initialize(@NonNull Application application,
                         @NonNull String belsarioAppId,
                         @NonNull IAppAdapter appAdapter,
                         @NonNull BelsarioOptions belsarioOptions,
                         @NonNull ICommandCallback<Void> callback) {

    Logger.d(LOG_TAG, "Init core impl invoked with application = " + application
            + ", appId = " + belsarioAppId
            + ", appAdapter = " + appAdapter
            + ", options = " + belsarioOptions);
    // Recorded before any setup, so the trigger is logged even if a later step throws.
    state.getGuard().recordTrigger(appStateMonitor);

    SdkIdStore.INSTANCE.initPreferences(application);

    // Store appAdapter instance
    this.appAdapter = appAdapter;

    // A controller injected with setCore or made by an earlier call is reused instead of created.
    if (core == null) {
      core = ScreenControllerFactory.create();
    }

    core.init(application, belsarioAppId, this.appAdapter, belsarioOptions.getConfigServiceProxyHost());

    // Reached only if core.init returns without throwing; success carries null as the Void result.
    if (callback != null) {
      callback.onSuccess(null);
    }
  }

  /**
   * Intentionally empty in this implementation, so callers may call it at any time.
   */
  @Override
  public void prepare(Application application) {

  }

  @Override
  @Nullable
  public IAppAdapter getAppAdapter() {
    return appAdapter;
  }

  @Override
  public BaseScreenController getBelsarioCore() {
    return core;
  }

  @VisibleForTesting
  public void setCore(BaseScreenController core) {
    this.core = core;
  }
}
