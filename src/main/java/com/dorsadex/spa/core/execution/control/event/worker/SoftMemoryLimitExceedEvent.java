/*
 * Worker event for an exceeded soft memory limit; EventFactory creates it for status
 * SOFT_MEMORY_LIMIT_EXCEED.
 */
package com.dorsadex.spa.core.execution.control.event.worker;

public class SoftMemoryLimitExceedEvent extends WorkerEvent {

	public SoftMemoryLimitExceedEvent(String clientId, String workerGroupId, String gavp,
			String clusterNode, String instanceId, String appType) {
		super(clientId, workerGroupId, gavp, clusterNode, instanceId, appType);
	}
}
