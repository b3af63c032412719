/*
 * Read-only view that AppStateService hands out, exposing identity, timing, status and the busy
 * flag but none of AppState's mutators.
 */
package com.dorsadex.spa.core.execution.control.state;

public interface ReadOnlyAppState {

    String getInstanceId();

    String getClusterNode();

    String getWorkerGroupId();

    String getGavp();

    String getClientId();

    String getAppType();

    long getStartAt();

    AppStatus getStatus();

    long getProcessingTime();

    boolean isAppBusy();
}
