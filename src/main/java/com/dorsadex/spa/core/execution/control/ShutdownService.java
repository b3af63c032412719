/*
 * Stops the JVM with exit code 100, either directly or after closing the Spring context.
 * requestShutdown only sets a flag; the actual stop happens later, on the next call to
 * processShutdownIfRequested.
 */
package com.dorsadex.spa.core.execution.control;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class ShutdownService {

	private static final Logger logger = LoggerFactory.getLogger(ShutdownService.class);

	private static final int EMERGENCY_EXIT_CODE = 100;

	@Autowired
	private ConfigurableApplicationContext context;

	/**
	 * Once set it is never cleared.
	 */
	private boolean shutdownRequested;

	public void emergencyShutdown() {
		System.exit(EMERGENCY_EXIT_CODE);
	}

	public void closeContextAndStopApp() {
		try {
			context.close();
			logger.warn("App context stop finished");
		} finally {
			emergencyShutdown();
		}
	}

	public void processShutdownIfRequested() {
		if (shutdownRequested) {
			closeContextAndStopApp();
		}
	}

	public void requestShutdown() {
		logger.warn("App shutdown was requested");
		shutdownRequested = true;
	}
}
