/*
 * Checks the worker state machine in AppStateService. On a fresh service a worker can take the
 * death pill, exceed the soft memory limit or make an emergency stop, but it cannot apply the pill
 * directly. After taking the pill, only applying it succeeds, and the three end states refuse
 * every further change. Each transition returns true only when it changes the state. The tests
 * also check per-thread busy tracking and the sum of processing times.
 */
package com.dorsadex.spa.core.execution.control.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppStateServiceTest {

	@Test
	void workerInProgressCanTakeDeathPillExceedMemoryOrStopButNotDie() {
		// A pill must be taken before it can be applied, so on a fresh service applyDeathPill
		// returns false.
		assertFalse(new AppStateService().applyDeathPill());

		AppStateService deathPill = new AppStateService();
		assertTrue(deathPill.putDeathPill());
		assertTrue(deathPill.isDeathPillReceived());

		AppStateService memory = new AppStateService();
		assertTrue(memory.applySoftMemoryThresholdExceed());
		assertTrue(memory.isSoftMemoryThresholdExceed());

		AppStateService emergencyStop = new AppStateService();
		assertTrue(emergencyStop.applyTaskProcessingTimeLimitExceededEmergencyStop());
		assertEquals(AppStatus.EXECUTION_TIME_LIMIT_EMERGENCY_STOP, emergencyStop.getAppState().getStatus());
	}

	@Test
	void workerWithDeathPillCanOnlyBeReadyToDie() {
		AppStateService service = new AppStateService();
		service.putDeathPill();

		// Once the pill is taken, the memory and emergency stop transitions are refused, and so is
		// taking the pill a second time.
		assertFalse(service.applySoftMemoryThresholdExceed());
		assertFalse(service.applyTaskProcessingTimeLimitExceededEmergencyStop());
		assertFalse(service.putDeathPill());
		assertTrue(service.applyDeathPill());
		assertTrue(service.isDeathPillApplied());
	}

	@Test
	void endStatesChangeNoMore() {
		AppStateService readyToDie = new AppStateService();
		readyToDie.putDeathPill();
		readyToDie.applyDeathPill();
		AppStateService memory = new AppStateService();
		memory.applySoftMemoryThresholdExceed();
		AppStateService emergencyStop = new AppStateService();
		emergencyStop.applyTaskProcessingTimeLimitExceededEmergencyStop();

		for (AppStateService service : new AppStateService[] {readyToDie, memory, emergencyStop}) {
			// The status is captured first, so the final assertion proves that the four refused
			// calls changed nothing.
			AppStatus status = service.getAppState().getStatus();
			assertFalse(service.putDeathPill());
			assertFalse(service.applyDeathPill());
			assertFalse(service.applySoftMemoryThresholdExceed());
			assertFalse(service.applyTaskProcessingTimeLimitExceededEmergencyStop());
			assertEquals(status, service.getAppState().getStatus());
		}
	}

	@Test
	void workerIsBusyWhileAnyThreadHoldsTask() {
		AppStateService service = new AppStateService();
		assertFalse(service.isAppBusy());

		// Registering a task and marking a thread active both count as busy: after thread 1 is
		// released, thread 2 still holds the worker busy, and only releasing thread 2 makes it
		// idle.
		service.registryTask(1L, "task-1");
		service.markThreadAsActive(2L);
		service.releaseThread(1L);
		assertTrue(service.isAppBusy());

		service.releaseThread(2L);
		assertFalse(service.isAppBusy());
	}

	@Test
	void processingTimesAddUp() {
		AppStateService service = new AppStateService();
		service.addProcessingTime(150);
		service.addProcessingTime(250);

		// Times are summed: 150 + 250 = 400.
		assertEquals(400, service.getAppState().getProcessingTime());
	}
}
