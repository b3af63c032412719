/*
 * Watches the Curator SharedCount death-pill counter and forwards each new value to
 * DeathPillProcessor.processOnListener. Notifications are delivered on one dedicated thread, so
 * they are handled one at a time in arrival order. The listener is registered after construction
 * and removed at teardown; it also removes itself on the first change seen after AppStateService
 * reports the pill as received or applied.
 */
package com.dorsadex.spa.core.execution.control.deathpill;

import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.state.AppStateService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.shared.SharedCount;
import org.apache.curator.framework.recipes.shared.SharedCountListener;
import org.apache.curator.framework.recipes.shared.SharedCountReader;
import org.apache.curator.framework.state.ConnectionState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Listener for death pill.
 *
 * Listens to changes of the death pill counter and passes them to the {@link DeathPillProcessor}.<br/>
 *
 * Unsubscribes itself once the death pill is received or applied.
 */
@Component
@Profile("execution-worker")
@Conditional(DeathPillEnabled.class)
public class DeathPillCountListener implements SharedCountListener {
	private static final Logger logger = LoggerFactory.getLogger(DeathPillCountListener.class);

	private final SharedCount baseSharedCount;
	private final AppStateService appStateService;
	private final DeathPillProcessor deathPillProcessor;

	/**
	 * Passed to addListener so counter callbacks run on this thread rather than on the thread
	 * Curator would otherwise use.
	 */
	private final ExecutorService deathPillListenerExecutor;

	@Autowired
	public DeathPillCountListener(SharedCount baseSharedCount,
								  DeathPillProcessor deathPillProcessor,
								  AppStateService appStateService) {
		this.baseSharedCount = baseSharedCount;
		this.deathPillProcessor = deathPillProcessor;
		this.appStateService = appStateService;

		this.deathPillListenerExecutor =
				Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder().namingPattern("Death Pill Listener").build());
	}

	@PostConstruct
	public void init() {
		// Runs after constructor injection, so all dependencies are set before the first callback;
		// changes made before this point are not delivered.
		baseSharedCount.addListener(this, deathPillListenerExecutor);
	}

	@PreDestroy
	public void tearDown() {
		baseSharedCount.removeListener(this);
		// Removal comes first so no new callback is handed to a stopped executor; a callback
		// already running is interrupted.
		deathPillListenerExecutor.shutdownNow();
	}

	@Override
	public void countHasChanged(SharedCountReader sharedCountReader, int newCount) throws Exception {
		// The check runs only when the counter changes again, so the change that triggers
		// unsubscribing is itself not forwarded to the processor.
		if (appStateService.isDeathPillReceived() || appStateService.isDeathPillApplied()) {
			baseSharedCount.removeListener(this);
			logger.info("Death-pill listener is unsubscribed.");
		} else {
			deathPillProcessor.processOnListener(newCount);
		}
	}

	/**
	 * Connection state changes are ignored here; nothing is re-read after a reconnect.
	 */
	@Override
	public void stateChanged(CuratorFramework curatorFramework, ConnectionState connectionState) {

	}
}
