package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Writes the init bookkeeping of one InitDelegateState: when init was asked for and in which app
 * state, that it began, and how many duplicate calls followed.
 */
public class AppStateReporter {

    @NonNull
    public final InitDelegateState state;

    public AppStateReporter(@NonNull InitDelegateState state) {
        this.state = state;
    }

    public void recordTrigger(@NonNull AppStateMonitor appStateMonitor) {
        state.setTriggerAppState(appStateMonitor.getAppState());
        state.setTriggerTimestamp(System.currentTimeMillis());
    }

    public void begin() {
        state.markInitialized();
    }

    public void onDuplicateCall() {
        state.setDuplicateCount(state.getDuplicateCount() + 1);
    }
}
