/*
 * Worker event for a worker that has applied the death pill; EventFactory creates it for status
 * READY_TO_DIE.
 */
package com.dorsadex.spa.core.execution.control.event.worker;

public class DeathPillAppliedEvent extends WorkerEvent {

	public DeathPillAppliedEvent(String clientId, String workerGroupId, String gavp,
			String clusterNode, String instanceId, String appType) {
		super(clientId, workerGroupId, gavp, clusterNode, instanceId, appType);
	}
}
