/*
 * Wraps another InitDelegate and forwards initialize, prepare, getAppAdapter and getBelsarioCore
 * to it unchanged, so a subclass overrides only the steps it changes. The state it receives is
 * kept separately from the wrapped delegate's own state. logDelegateChain walks nested extensions
 * from the outside in.
 */
package tv.belsario.screen.repackaged;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

@SuppressLint("LongLogTag")
public class InitDelegateExtension extends InitDelegate {

  @VisibleForTesting
  @NonNull
  public final InitDelegate core;

  /**
   * The delegate becomes the next inner link of the chain; this layer's state is passed in
   * separately and may or may not be the same object the delegate holds.
   */
  public InitDelegateExtension(@NonNull InitDelegate delegate, @NonNull InitDelegateState state) {
    super(state);
    this.core = delegate;
  }

  @Override
  public void initialize(@NonNull Application application,
                         @NonNull String appId,
                         @NonNull IAppAdapter appAdapter,
                         @NonNull BelsarioOptions belsarioOptions,
                         @NonNull ICommandCallback<Void> callback) {
    core.initialize(application, appId, appAdapter, belsarioOptions, callback);
  }

  @Override
  public void prepare(@NonNull Application application) {
    core.prepare(application);
  }

  @Override
  @Nullable
  public IAppAdapter getAppAdapter() {
    return core.getAppAdapter();
  }

  @Override
  public BaseScreenController getBelsarioCore() {
    return core.getBelsarioCore();
  }

  /**
   * Logs this layer's runtime class, then recurses into the wrapped delegate while it is still an
   * extension, ending with one line for the innermost non-extension delegate.
   */
  public void logDelegateChain() {
    Logger.v(LOG_TAG, String.format("[Init Delegate Extension] %s",
      getClass().getSimpleName()));
    if (core instanceof InitDelegateExtension) {
      InitDelegateExtension corExt = (InitDelegateExtension) core;
      corExt.logDelegateChain();
    } else {
      Logger.v(LOG_TAG, String.format("[Init Delegate Core Impl] %s",
        core.getClass().getSimpleName()));
    }
  }
}
