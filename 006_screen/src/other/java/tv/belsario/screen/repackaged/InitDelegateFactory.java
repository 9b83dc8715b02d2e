/*
 * Assembles the init chain: the core impl innermost, wrapped by BelsarioInitDelegate, then
 * LoggingInitDelegate, then BelsarioInitDelegate2, which is logged and returned. All layers built
 * in one call share one new InitDelegateState.
 */
package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class InitDelegateFactory {

  public InitDelegate initDelegate;
  public AppStateMonitor appStateMonitor;

  @NonNull
  public InitDelegate createInitDelegate() {
    InitDelegateState state = new InitDelegateState();

    if (appStateMonitor == null) {
      appStateMonitor = AppStateMonitor.getInstance();
    }

    // A core set with setInitDelegate or made by an earlier call is reused, so a second call wraps
    // the same core with a new state while the core keeps its first one.
    if (initDelegate == null) {
      initDelegate = new InitDelegateCoreImpl(state, appStateMonitor);
    }

    BelsarioInitDelegate belsarioInitDelegate = new BelsarioInitDelegate(initDelegate, state, appStateMonitor);

    LoggingInitDelegate loggingInitDelegate = new LoggingInitDelegate(belsarioInitDelegate, state);

    InitDelegateExtension extendInitDelegate = new BelsarioInitDelegate2(loggingInitDelegate, state);

    // Logs each layer from outermost to innermost.
    extendInitDelegate.logDelegateChain();

    return extendInitDelegate;
  }

  @VisibleForTesting
  public void setInitDelegate(InitDelegate initDelegate) {
    this.initDelegate = initDelegate;
  }

  @VisibleForTesting
  public void setAppStateMonitor(AppStateMonitor appStateMonitor) {
    this.appStateMonitor = appStateMonitor;
  }
}
