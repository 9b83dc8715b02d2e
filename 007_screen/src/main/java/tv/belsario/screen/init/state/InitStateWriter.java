/*
 * Thin writer over a shared InitState. It marks the SDK as initialized, stamps the app state and
 * wall-clock time both when init was triggered and when it actually ran, and counts repeated init
 * calls.
 */
package tv.belsario.screen.init.state;

import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

public class InitStateWriter {

    private final InitState initState;

    public InitStateWriter(InitState initState) {
        this.initState = initState;
    }

    public void trackInitStart() {
        initState.setBelsarioInitialized();
    }

    public void recordInitTriggerAppState(AppStateMonitor appStateMonitor) {

        // Set init trigger app state
        BaseAppStateMonitor.AppState triggerAppState = appStateMonitor.getAppState();
        initState.setInitTriggerAppState(triggerAppState);

        // Set init trigger timestamp
        long triggerTimeStamp = System.currentTimeMillis();
        initState.setInitTriggerTimeStamp(triggerTimeStamp);
    }

    public void updateValuesAtExecution(AppStateMonitor appStateMonitor) {

        // Set init execution app state
        BaseAppStateMonitor.AppState executionAppState = appStateMonitor.getAppState();
        initState.setInitExecutionAppState(executionAppState);

        // Set init execution timestamp
        long executionTimeStamp = System.currentTimeMillis();
        initState.setInitExecutionTimeStamp(executionTimeStamp);
    }

    /**
     * Adds one to the stored count; for example, 0 becomes 1 on the first duplicate call.
     */
    public void trackDuplicateInit() {
        int duplicateCount = initState.getDuplicateInitCount();
        initState.setInitDuplicateCount(duplicateCount + 1);
    }
}
