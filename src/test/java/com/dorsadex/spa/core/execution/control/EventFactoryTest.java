/*
 * Checks that EventFactory.createAppEvent maps each app status to its worker event class and
 * copies the six identity values from the state into the event. The state is a Mockito mock of
 * ReadOnlyAppState with fixed, distinct values, so each copied value can be traced back to its
 * getter.
 */
package com.dorsadex.spa.core.execution.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dorsadex.spa.core.execution.control.event.worker.WorkerEvent;
import com.dorsadex.spa.core.execution.control.state.AppStatus;
import com.dorsadex.spa.core.execution.control.state.ReadOnlyAppState;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class EventFactoryTest {

	/**
	 * JUnit converts the first column to the AppStatus constant by name, and the second column is
	 * the expected simple class name that getType returns.
	 */
	@ParameterizedTest
	@CsvSource({
			"GET_DEATH_PILL, DeathPillTakenEvent",
			"READY_TO_DIE, DeathPillAppliedEvent",
			"SOFT_MEMORY_LIMIT_EXCEED, SoftMemoryLimitExceedEvent",
			"EXECUTION_TIME_LIMIT_EMERGENCY_STOP, ExecutionTimeExceededEmergencyStopEvent"})
	void createsEventOfStatusWithStateValues(AppStatus status, String type) {
		WorkerEvent event = EventFactory.createAppEvent(appState(status));

		assertEquals(type, event.getType());
		// Comparing ordered lists catches two values swapped between constructor arguments, such
		// as a clusterNode passed where an instanceId belongs.
		assertEquals(List.of("client", "group", "gavp", "node", "instance", "app-type"),
				List.of(event.getClientId(), event.getWorkerGroupId(), event.getGavp(),
						event.getClusterNode(), event.getInstanceId(), event.getAppType()));
	}

	@Test
	void refusesStatusInProgress() {
		ReadOnlyAppState appState = appState(AppStatus.IN_PROGRESS);

		// A worker in progress has no event of its own, so the factory rejects that status with an
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> EventFactory.createAppEvent(appState));
	}

	/**
	 * Each value is distinct so that any value copied into the wrong field shows up as a mismatch.
	 */
	private static ReadOnlyAppState appState(AppStatus status) {
		ReadOnlyAppState appState = mock(ReadOnlyAppState.class);
		when(appState.getStatus()).thenReturn(status);
		when(appState.getClientId()).thenReturn("client");
		when(appState.getWorkerGroupId()).thenReturn("group");
		when(appState.getGavp()).thenReturn("gavp");
		when(appState.getClusterNode()).thenReturn("node");
		when(appState.getInstanceId()).thenReturn("instance");
		when(appState.getAppType()).thenReturn("app-type");
		return appState;
	}
}
