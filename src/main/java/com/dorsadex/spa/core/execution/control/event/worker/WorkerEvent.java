/*
 * Base class of the worker events. It stores the six identifying strings passed in by the subclass
 * constructors, keeps them in final fields and exposes them through getters. The type has no field
 * of its own, so each subclass gets a distinct type string with no extra code.
 */
package com.dorsadex.spa.core.execution.control.event.worker;

/**
 * State event of the worker, sent by the heartbeat. Its type is the name of its kind.
 */
public abstract class WorkerEvent {

	private final String clientId;
	private final String workerGroupId;
	private final String gavp;
	private final String clusterNode;
	private final String instanceId;
	private final String appType;

	protected WorkerEvent(String clientId, String workerGroupId, String gavp,
						  String clusterNode, String instanceId, String appType) {
		this.clientId = clientId;
		this.workerGroupId = workerGroupId;
		this.gavp = gavp;
		this.clusterNode = clusterNode;
		this.instanceId = instanceId;
		this.appType = appType;
	}

	/**
	 * Taken from the runtime subclass, for example "SoftMemoryLimitExceedEvent"; renaming a
	 * subclass changes the string that consumers such as the test's receiveEvent match on.
	 */
	public String getType() {
		return getClass().getSimpleName();
	}

	public String getClientId() {
		return clientId;
	}

	public String getWorkerGroupId() {
		return workerGroupId;
	}

	public String getGavp() {
		return gavp;
	}

	public String getClusterNode() {
		return clusterNode;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getAppType() {
		return appType;
	}
}
