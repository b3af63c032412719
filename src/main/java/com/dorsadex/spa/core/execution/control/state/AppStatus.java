/*
 * Lifecycle states; AppStateService allows moves only out of IN_PROGRESS and GET_DEATH_PILL.
 */
package com.dorsadex.spa.core.execution.control.state;

public enum AppStatus {

    IN_PROGRESS,
    GET_DEATH_PILL,
    READY_TO_DIE,
    SOFT_MEMORY_LIMIT_EXCEED,
    EXECUTION_TIME_LIMIT_EMERGENCY_STOP;
}
