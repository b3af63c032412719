/*
 * Runnable the heartbeat scheduler invokes on every tick; it delegates to
 * HeartbeatService.publishState and logs any RuntimeException instead of letting it escape the
 * task.
 */
package com.dorsadex.spa.core.execution.control;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(HeartbeatTask.class);

	private HeartbeatService heartbeatService;

	public HeartbeatTask(HeartbeatService heartbeatService) {
		this.heartbeatService = heartbeatService;
	}

	@Override
	public void run() {
		try {
			heartbeatService.publishState();
		} catch (RuntimeException e) {
			// a thrown beat would cancel the fixed-rate heartbeat for good
			logger.error("Heartbeat failed.", e);
		}
	}
}
