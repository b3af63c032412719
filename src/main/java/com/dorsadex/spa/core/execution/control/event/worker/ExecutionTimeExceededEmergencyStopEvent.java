/*
 * Worker event for an emergency stop after an exceeded execution time; EventFactory creates it for
 * status EXECUTION_TIME_LIMIT_EMERGENCY_STOP.
 */
package com.dorsadex.spa.core.execution.control.event.worker;

public class ExecutionTimeExceededEmergencyStopEvent extends WorkerEvent {

	public ExecutionTimeExceededEmergencyStopEvent(String clientId, String workerGroupId, String gavp,
			String clusterNode, String instanceId, String appType) {
		super(clientId, workerGroupId, gavp, clusterNode, instanceId, appType);
	}
}
