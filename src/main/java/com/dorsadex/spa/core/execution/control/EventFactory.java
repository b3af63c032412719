/*
 * Maps the app's current state to the worker event that reports it. Each of four statuses gets its
 * own event type, built from the same six state fields. Any other status is rejected with an
 * exception, so callers must only ask while the state is in one of these four statuses.
 */
package com.dorsadex.spa.core.execution.control;

import com.dorsadex.spa.core.execution.control.event.worker.DeathPillAppliedEvent;
import com.dorsadex.spa.core.execution.control.event.worker.DeathPillTakenEvent;
import com.dorsadex.spa.core.execution.control.event.worker.ExecutionTimeExceededEmergencyStopEvent;
import com.dorsadex.spa.core.execution.control.event.worker.SoftMemoryLimitExceedEvent;
import com.dorsadex.spa.core.execution.control.event.worker.WorkerEvent;
import com.dorsadex.spa.core.execution.control.state.AppStatus;
import com.dorsadex.spa.core.execution.control.state.ReadOnlyAppState;

public final class EventFactory {

	/**
	 * Throwing here also blocks reflective instantiation; the class only offers a static method.
	 */
	private EventFactory() {
		throw new UnsupportedOperationException("Could not create utility class");
	}

	public static WorkerEvent createAppEvent(ReadOnlyAppState appState) {
		AppStatus status = appState.getStatus();
		if (AppStatus.GET_DEATH_PILL == status) {
			return new DeathPillTakenEvent(appState.getClientId(), appState.getWorkerGroupId(),
					appState.getGavp(), appState.getClusterNode(), appState.getInstanceId(),
					appState.getAppType());
		} else if (AppStatus.READY_TO_DIE == status) {
			return new DeathPillAppliedEvent(appState.getClientId(), appState.getWorkerGroupId(),
					appState.getGavp(), appState.getClusterNode(), appState.getInstanceId(),
					appState.getAppType());
		} else if (AppStatus.SOFT_MEMORY_LIMIT_EXCEED == status) {
			return new SoftMemoryLimitExceedEvent(appState.getClientId(), appState.getWorkerGroupId(),
					appState.getGavp(), appState.getClusterNode(), appState.getInstanceId(),
					appState.getAppType());
		} else if (AppStatus.EXECUTION_TIME_LIMIT_EMERGENCY_STOP == status) {
			return new ExecutionTimeExceededEmergencyStopEvent(appState.getClientId(), appState.getWorkerGroupId(),
					appState.getGavp(), appState.getClusterNode(), appState.getInstanceId(),
					appState.getAppType());
		} else {
			// A null status also ends here, since the branches compare with == and never call a
			// method on the status; a heartbeat publish then fails for that beat.
			throw new IllegalArgumentException("Unknown case for app status '" + appState.getStatus() + "'");
		}
	}
}
