/*
 * Holds what is recorded about Belsario initialization: the time and app state when init was
 * triggered and when it executed, a flag that can only become true, and a duplicate-init counter.
 * Reads are public, but the setters are package-private, so values change only through the
 * InitStateWriter created with each instance or through other classes in this package. The factory
 * shares one instance between the core delegate and its extensions, and MetricsAdapter reads it
 * whenever it builds event properties.
 */
package tv.belsario.screen.init.state;

import androidx.annotation.NonNull;

import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

public class BelsarioInitDelegateState {

    /**
     * One-way flag: setBelsarioInitialized only sets it to true, and nothing here clears it.
     */
    private boolean isBelsarioInitialized = false;
    /**
     * A zero timestamp or a null app state means that value was never recorded. MetricsAdapter
     * sends a null state as the text "NULL".
     */
    private long initTriggerTimeStamp = 0;
    private BaseAppStateMonitor.AppState initTriggerAppState = null;
    private long initExecutionTimeStamp = 0;
    private BaseAppStateMonitor.AppState initExecutionAppState = null;
    private int initDuplicateCount = 0;

    private final InitStateWriter stateWriter;

    /**
     * The writer receives this instance, which gives it access to the package-private setters.
     */
    public BelsarioInitDelegateState() {
        stateWriter = new InitStateWriter(this);
    }

    public boolean isBelsarioInitialized() {
        return isBelsarioInitialized;
    }

    public long getInitTriggerTimeStamp() {
        return initTriggerTimeStamp;
    }

    public BaseAppStateMonitor.AppState getInitTriggerAppState() {
        return initTriggerAppState;
    }

    public long getInitExecutionTimeStamp() {
        return initExecutionTimeStamp;
    }

    public BaseAppStateMonitor.AppState getInitExecutionAppState() {
        return initExecutionAppState;
    }

    public int getInitDuplicateCount() {
        return initDuplicateCount;
    }

    public InitStateWriter getStateWriter() {
        return stateWriter;
    }

    void setBelsarioInitialized() {
        this.isBelsarioInitialized = true;
    }

    void setInitTriggerTimeStamp(long initTriggerTimeStamp) {
        this.initTriggerTimeStamp = initTriggerTimeStamp;
    }

    void setInitTriggerAppState(@NonNull BaseAppStateMonitor.AppState initTriggerAppState) {
        this.initTriggerAppState = initTriggerAppState;
    }

    void setInitExecutionTimeStamp(long initExecutionTimeStamp) {
        this.initExecutionTimeStamp = initExecutionTimeStamp;
    }

    void setInitExecutionAppState(@NonNull BaseAppStateMonitor.AppState initExecutionAppState) {
        this.initExecutionAppState = initExecutionAppState;
    }

    void setInitDuplicateCount(int initDuplicateCount) {
        this.initDuplicateCount = initDuplicateCount;
    }

    @NonNull
    @Override
    public String toString() {
        return "BelsarioInitDelegateState{" +
                "isBelsarioInitialized=" + isBelsarioInitialized +
                ", initTriggerTimeStamp=" + initTriggerTimeStamp +
                ", initTriggerAppState=" + initTriggerAppState +
                ", initExecutionTimeStamp=" + initExecutionTimeStamp +
                ", initExecutionAppState=" + initExecutionAppState +
                ", initDuplicateCount=" + initDuplicateCount +
                '}';
    }
}
