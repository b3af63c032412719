/*
 * Worker event for a worker that has taken the death pill; EventFactory creates it for status
 * GET_DEATH_PILL.
 */
package com.dorsadex.spa.core.execution.control.event.worker;

public class DeathPillTakenEvent extends WorkerEvent {

	public DeathPillTakenEvent(String clientId, String workerGroupId, String gavp,
			String clusterNode, String instanceId, String appType) {
		super(clientId, workerGroupId, gavp, clusterNode, instanceId, appType);
	}
}
