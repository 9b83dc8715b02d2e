/*
 * Mutable record of one SDK initialization: whether it finished, when and in which app state it
 * was triggered and executed, and a duplicate counter. Fields are public and unsynchronized, so
 * holders can write them directly as well as through the setters. The guard is built with a
 * reference to this same object, and InitDelegateCoreImpl calls its recordTrigger at the start of
 * initialize.
 */
package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor.AppState;

public class InitDelegateState {

  public boolean initialized = false;
  /**
   * Stays 0, like the execution timestamp, until a setter writes it, so 0 means nothing recorded
   * yet; both app-state fields likewise stay null until set.
   */
  public long triggerTimestamp = 0L;
  public BaseAppStateMonitor.AppState triggerAppState = null;
  public long executionTimestamp = 0L;
  public AppState executionAppState = null;
  /**
   * Changes only by direct assignment or setDuplicateCount; nothing here increments it.
   */
  public int duplicateCount = 0;
  public final AppStateReporter guard = new AppStateReporter(this);

  public boolean isInitialized() {
    return initialized;
  }

  public long getTriggerTimestamp() {
    return triggerTimestamp;
  }

  public AppState getTriggerAppState() {
    return triggerAppState;
  }

  public long getExecutionTimestamp() {
    return executionTimestamp;
  }

  public AppState getExecutionAppState() {
    return executionAppState;
  }

  public int getDuplicateCount() {
    return duplicateCount;
  }

  public AppStateReporter getGuard() {
    return guard;
  }

  /**
   * One-way switch: nothing in this class sets initialized back to false.
   */
  public void markInitialized() {
    this.initialized = true;
  }

  public void setTriggerTimestamp(long triggerTimestamp) {
    this.triggerTimestamp = triggerTimestamp;
  }

  public void setTriggerAppState(@NonNull AppState triggerAppState) {
    this.triggerAppState = triggerAppState;
  }

  public void setExecutionTimestamp(long executionTimestamp) {
    this.executionTimestamp = executionTimestamp;
  }

  public void setExecutionAppState(@NonNull AppState executionAppState) {
    this.executionAppState = executionAppState;
  }

  public void setDuplicateCount(int duplicateCount) {
    this.duplicateCount = duplicateCount;
  }

  @NonNull
  @Override
  public String toString() {
    // Keys in the text differ from the field names, so searches in logs must use these keys.
    return "BelsarioInitDelegateState{" +
      "isBelsarioInitialized=" + initialized +
      ", initTriggerTimeStamp=" + triggerTimestamp +
      ", initTriggerAppState=" + triggerAppState +
      ", initExecutionTimeStamp=" + executionTimestamp +
      ", initExecutionAppState=" + executionAppState +
      ", initDuplicateCount=" + duplicateCount +
      '}';
  }
}
