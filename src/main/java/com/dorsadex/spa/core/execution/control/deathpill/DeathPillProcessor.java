package com.dorsadex.spa.core.execution.control.deathpill;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.spa.core.execution.control.HeartbeatService;
import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.state.AppStateService;

import org.apache.curator.framework.recipes.shared.SharedCount;
import org.apache.curator.framework.recipes.shared.VersionedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;

/**
 * Processes death-pill.<br/>
 * Death pill can be got:<br/>
 * - after task is completed<br/>
 * - after death pill counter is changed<br/>
 */
@Service
@Profile("execution-worker")
@Conditional(DeathPillEnabled.class)
public class DeathPillProcessor {
	private static final Logger logger = LoggerFactory.getLogger(DeathPillProcessor.class);
	/**
	 * Maximum attempts for the compare-and-set decrement. Only IllegalStateException, meaning a
	 * lost race, is retried; any other exception fails at once.
	 */
	private static final int MAX_GET_DEATH_PILL_COUNTER = 1000;

	private final RetryTemplate getDeathPillCounterRetryTemplate = new RetryTemplate();

	@Autowired
	private AppStateService appStateService;
	@Autowired
	private HeartbeatService heartbeatService;
	@Autowired
	private SharedCount baseSharedCount;
	@Autowired
	private DeathPillActionClientCallback clientCallback;

	public DeathPillProcessor() {
		// retry template for death-pill retrieval.
		SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy(MAX_GET_DEATH_PILL_COUNTER,
				ImmutableMap.of(IllegalStateException.class, true,
						Exception.class, false));
		getDeathPillCounterRetryTemplate.setRetryPolicy(retryPolicy);
	}

	/**
	 * Synchronized with processOnListener, so the task-end and listener paths never decrement the
	 * counter or apply the pill concurrently.
	 */
	public synchronized void processOnTaskEnd() throws Exception {
		logger.debug("Process death pill on task end.");
		if (appStateService.isDeathPillApplied()) {
			// death pill was applied
			return;
		}

		if (appStateService.isDeathPillReceived()) {
			// death pill was received while the task was processing,
			// wait for task completion now and then apply death pill and complete processing
			if (!appStateService.isAppBusy()) {
				applyDeathPill();
			}
			return;
		}

		// the task was completed and there's no death pill, let's try to get one
		boolean deathPillRetrieved = tryToGetDeathPill();

		// If a task started meanwhile, the pill stays received and is applied at the next task end
		// through the received branch above.
		if (deathPillRetrieved && !appStateService.isAppBusy()) {
			applyDeathPill();
		}
	}

	/**
	 * Processes death-pill when the death-pill counter changes.<br/>
	 * Tries to get and apply death-pill if there is no task in progress<br/>
	 * or waits for task completion if the task is in progress(see
	 * {@link DeathPillProcessor#processOnTaskEnd() }).
	 *
	 * @param newCount death-pill counter value
	 */
	synchronized void processOnListener(int newCount) throws Exception {
		logger.debug("Process death pill on listener. New counter: '{}'.", newCount);

		// if the death-pill was received/applied or the counter is <= 0, we have nothing to do
		if (newCount <= 0 || appStateService.isDeathPillReceived() || appStateService.isDeathPillApplied()) {
			return;
		}

		if (appStateService.isAppBusy()) {
			// we can not apply death pill until current task processing completes.
			// so simply exit here. The death pill will be applied later - when {@link DeathPillProcessor#processOnTaskEnd() } is called
			return;
		}

		boolean deathPillRetrieved = tryToGetDeathPill();
		if (!deathPillRetrieved) {
			logger.debug("Could not take death-pill.");
			return;
		} else if (!appStateService.isAppBusy()) {
			applyDeathPill();
		}
	}

	private boolean tryToGetDeathPill() throws Exception {
		boolean deathPillCounterWasDecreased = tryToDecreaseDeathPillCounter();
		if (deathPillCounterWasDecreased) {
			return putDeathPill();
		}
		return false;
	}

	/**
	 * Takes one unit from the shared counter with a versioned compare-and-set. Example: this
	 * worker reads 3, another worker sets 2 first, so trySetCount fails; the retry reads 2 and
	 * sets 1. After 1000 failed attempts, the IllegalStateException reaches the caller.
	 */
	private boolean tryToDecreaseDeathPillCounter() throws Exception {
		int valueBeforeUpdate = getDeathPillCounterRetryTemplate.execute((context) -> {
			VersionedValue<Integer> count = baseSharedCount.getVersionedValue();
			Integer value = count.getValue();

			if (value > 0) {
				if (baseSharedCount.trySetCount(count, value - 1)) {
					logger.debug("Death-pill updated to '{}'.", value - 1);
					return value;
				} else {
					throw new IllegalStateException("Death-pill counter was changed.");
				}
			} else {
				logger.debug("Rechecked death-pill counter Value is 0.");
				return value;
			}
		});
		// True only when this call took a unit. A value of 0 means no pill was available.
		return valueBeforeUpdate > 0;
	}

	/**
	 * Runs only after the counter was decremented. The callback and heartbeat start happen only if
	 * appStateService accepts the pill.
	 */
	private boolean putDeathPill() {
		if (appStateService.putDeathPill()) {
			clientCallback.onDeathPillRetrieved();
			heartbeatService.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Apply death-pill for client.
	 */
	private void applyDeathPill() {
		// Calling start here as well as in putDeathPill does no harm, because start returns early
		// when the heartbeat is already active. Each beat reads the current state, so the new
		// status is reported.
		if (appStateService.applyDeathPill()) {
			clientCallback.onDeathPillApplied();
			heartbeatService.start();
			logger.info("Death pill is applied!");
		}
	}

}
