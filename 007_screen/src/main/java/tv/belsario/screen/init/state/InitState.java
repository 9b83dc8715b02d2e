/*
 * Holds the init bookkeeping that InitBuilder shares across the whole delegate chain: whether init
 * ran, when and in which app state it was triggered and then executed, and how many duplicate
 * calls came. Getters are public and setters are package-private, so only code in this package
 * writes it. getTracker hands out the InitStateWriter that the constructor built over this
 * instance.
 */
package tv.belsario.screen.init.state;

import androidx.annotation.NonNull;

import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

public class InitState {

    /**
     * Only ever set to true here; nothing in this class turns it back to false.
     */
    private boolean isBelsarioInitialized = false;

    /**
     * Timestamps stay 0 and app states stay null until their setters run, so 0 or null means not
     * recorded yet.
     */
    private long initTriggerTimeStamp = 0;
    private BaseAppStateMonitor.AppState initTriggerAppState = null;

    private long initExecutionTimeStamp = 0;
    private BaseAppStateMonitor.AppState initExecutionAppState = null;

    private int initDuplicateCount = 0;

    private final InitStateWriter stateEvaluator;

    public InitState() {
        // The writer gets this instance during construction, after the field initialisers above
        // have run.
        stateEvaluator = new InitStateWriter(this);
    }

    public boolean isInitialized() {
        return this.isBelsarioInitialized;
    }

    public long getInitTriggerTimestamp() {
        return initTriggerTimeStamp;
    }

    public BaseAppStateMonitor.AppState getInitTriggerAppState() {
        return this.initTriggerAppState;
    }

    public long getInitExecutionTimestamp() {
        return initExecutionTimeStamp;
    }

    public BaseAppStateMonitor.AppState getInitExecutionAppState() {
        return this.initExecutionAppState;
    }

    public int getDuplicateInitCount() {
        return this.initDuplicateCount;
    }

    public InitStateWriter getTracker() {
        return this.stateEvaluator;
    }

    void setBelsarioInitialized() {
        this.isBelsarioInitialized = true;
    }

    void setInitTriggerTimeStamp(long triggerTimeStamp) {
        this.initTriggerTimeStamp = triggerTimeStamp;
    }

    void setInitTriggerAppState(@NonNull BaseAppStateMonitor.AppState appState) {
        initTriggerAppState = appState;
    }

    void setInitExecutionTimeStamp(long executionTimeStamp) {
        this.initExecutionTimeStamp = executionTimeStamp;
    }

    void setInitExecutionAppState(@NonNull BaseAppStateMonitor.AppState appState) {
        initExecutionAppState = appState;
    }

    /**
     * Replaces the count outright rather than adding one to it.
     */
    void setInitDuplicateCount(int duplicateCount) {
        this.initDuplicateCount = duplicateCount;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists every field, for logging the init state.
        return "InitState{" +
                "isBelsarioInitialized=" + isBelsarioInitialized +
                ", initTriggerTimeStamp=" + initTriggerTimeStamp +
                ", initTriggerAppState=" + initTriggerAppState +
                ", initExecutionTimeStamp=" + initExecutionTimeStamp +
                ", initExecutionAppState=" + initExecutionAppState +
                ", initDuplicateCount=" + initDuplicateCount +
                '}';
    }
}
