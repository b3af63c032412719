/*
 * Builds a single AppState from environment variables and changes its status, thread registry and
 * processing time. Status goes through changeStatus, which checks a transition table and then
 * compare-and-sets, so the death-pill sequence must be putDeathPill followed by applyDeathPill.
 * Thread tracking pairs markThreadAsActive or registryTask with releaseThread, and isAppBusy
 * reports whether any such pair is still open.
 */
package com.dorsadex.spa.core.execution.control.state;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AppStateService {

    private static final Logger logger = LoggerFactory.getLogger(AppStateService.class);

    private static final String ENV_VAR_WORKER_INSTANCE_ID = "CONFIG_WORKER_INSTANCE_ID";
    private static final String ENV_VAR_WORKER_CLUSTER_NODE = "CONFIG_WORKER_CLUSTER_NODE";
    private static final String ENV_VAR_WORKER_GROUP_ID = "CONFIG_WORKER_GROUP_ID";
    private static final String ENV_VAR_WORKER_GAVP = "WORKER_GAVP";
    private static final String ENV_VAR_WORKER_CLIENT_ID = "WORKER_CLIENT_ID";
    private static final String ENV_VAR_APP_TYPE = "APP_TYPE";

    private final AppState appState;

    AppStateService() {
        // System.getenv returns null for an unset variable, so identity fields may be null; they
        // are read once here and never refreshed.
        appState = new AppState(System.getenv(ENV_VAR_WORKER_INSTANCE_ID),
                System.getenv(ENV_VAR_WORKER_CLUSTER_NODE),
                System.getenv(ENV_VAR_WORKER_GROUP_ID),
                System.getenv(ENV_VAR_WORKER_GAVP),
                System.getenv(ENV_VAR_WORKER_CLIENT_ID),
                System.getenv(ENV_VAR_APP_TYPE));
    }

    public ReadOnlyAppState getAppState() {
        return appState;
    }

    public boolean isDeathPillReceived() {
        return AppStatus.GET_DEATH_PILL == appState.getStatus();
    }

    /**
     * Returns true only when moving from IN_PROGRESS; a second pill, or any other current status,
     * returns false.
     */
    public boolean putDeathPill() {
        logger.info("Worker get death-pill.");
        return changeStatus(AppStatus.GET_DEATH_PILL);
    }

    public boolean isDeathPillApplied() {
        return AppStatus.READY_TO_DIE == appState.getStatus();
    }

    /**
     * Succeeds only after putDeathPill; for example, IN_PROGRESS to READY_TO_DIE is rejected by
     * the transition table and returns false.
     */
    public boolean applyDeathPill() {
        return changeStatus(AppStatus.READY_TO_DIE);
    }

    public boolean isSoftMemoryThresholdExceed() {
        return AppStatus.SOFT_MEMORY_LIMIT_EXCEED == appState.getStatus();
    }

    public boolean applySoftMemoryThresholdExceed() {
        return changeStatus(AppStatus.SOFT_MEMORY_LIMIT_EXCEED);
    }

    public boolean applyTaskProcessingTimeLimitExceededEmergencyStop() {
        return changeStatus(AppStatus.EXECUTION_TIME_LIMIT_EMERGENCY_STOP);
    }

    public void markThreadAsActive(Long threadId) {
        logger.debug("Thread '{}' is marked as active.", threadId);
        appState.markThreadAsActive(threadId, "");
    }

    public void registryTask(Long threadId, String taskUuid) {
        logger.debug("Thread '{}' get task '{}' to process.", threadId, taskUuid);
        appState.markThreadAsActive(threadId, taskUuid);
    }

    public void releaseThread(Long threadId) {
        logger.debug("Thread '{}' released.", threadId);
        appState.releaseThread(threadId);
    }

    public boolean isAppBusy() {
        return appState.isAppBusy();
    }

    public void addProcessingTime(long taskProcessTime) {
        appState.increaseProcessTime(taskProcessTime);
    }

    /**
     * The read and the compare-and-set are separate steps; if another thread changes the status in
     * between, compareAndSetStatus returns false and the call reports failure.
     */
    private boolean changeStatus(AppStatus newStatus) {
        final AppStatus currentStatus = appState.getStatus();
        if(isAppStatusCouldBeChanged(currentStatus, newStatus)) {
            logger.info("Worker changed status to '{}'.", newStatus);
            return appState.compareAndSetStatus(currentStatus, newStatus);
        }
        logger.warn("Worker can't change status from '{}' to '{}'.", currentStatus, newStatus);
        return false;
    }

    /**
     * IN_PROGRESS may move to any of three stop states, GET_DEATH_PILL only to READY_TO_DIE, and
     * every other status is final; no status moves back to IN_PROGRESS or to itself.
     */
    private boolean isAppStatusCouldBeChanged(AppStatus currentStatus, AppStatus newStatus) {
        if(currentStatus == AppStatus.IN_PROGRESS) {
            return newStatus == AppStatus.GET_DEATH_PILL
                    || newStatus == AppStatus.SOFT_MEMORY_LIMIT_EXCEED
                    || newStatus == AppStatus.EXECUTION_TIME_LIMIT_EMERGENCY_STOP;
        }
        if(currentStatus == AppStatus.GET_DEATH_PILL) {
            return newStatus == AppStatus.READY_TO_DIE;
        }
        return false;
    }
}
