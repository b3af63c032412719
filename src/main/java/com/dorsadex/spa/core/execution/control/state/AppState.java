/*
 * Holds identity, start time, lifecycle status, accumulated processing time and the threads
 * currently working. It uses atomics and a concurrent map so many threads can update it without
 * locks. Mutators are package-private, so other packages read through ReadOnlyAppState while
 * AppStateService makes the changes.
 */
package com.dorsadex.spa.core.execution.control.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class AppState implements ReadOnlyAppState {

    private final String instanceId;
    private final String clusterNode;
    private final String workerGroupId;
    private final String gavp;
    private final String clientId;
    private final String appType;

    /**
     * Epoch milliseconds, taken once at construction.
     */
    private final long startAt;

    /**
     * Changed only by compare-and-set, so an update based on a stale read fails rather than
     * overwriting a newer status.
     */
    private AtomicReference<AppStatus> status = new AtomicReference<>(AppStatus.IN_PROGRESS);
    /**
     * Running sum of every increaseProcessTime argument, starting at zero.
     */
    private AtomicLong processingTime = new AtomicLong();

    /**
     * One entry per thread id holding its task, so registering a thread again replaces its task;
     * ConcurrentHashMap rejects null keys and values with NullPointerException.
     */
    private final Map<Long, String> taskPerThread = new ConcurrentHashMap<>();

    public AppState(String instanceId,
                    String clusterNode,
                    String workerGroupId,
                    String gavp,
                    String clientId,
                    String appType) {
        this.instanceId = instanceId;
        this.clusterNode = clusterNode;
        this.workerGroupId = workerGroupId;
        this.gavp = gavp;
        this.clientId = clientId;
        this.appType = appType;

        startAt = System.currentTimeMillis();
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String getClusterNode() {
        return clusterNode;
    }

    @Override
    public String getWorkerGroupId() {
        return workerGroupId;
    }

    @Override
    public String getGavp() {
        return gavp;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getAppType() {
        return appType;
    }

    @Override
    public long getStartAt() {
        return startAt;
    }

    @Override
    public AppStatus getStatus() {
        return status.get();
    }

    @Override
    public long getProcessingTime() {
        return processingTime.get();
    }

    @Override
    public boolean isAppBusy() {
        // True while any thread is registered and not yet released, whatever its task value.
        return !taskPerThread.isEmpty();
    }

    boolean compareAndSetStatus(AppStatus expect, AppStatus update) {
        return status.compareAndSet(expect, update);
    }

    void increaseProcessTime(long time) {
        processingTime.addAndGet(time);
    }

    void markThreadAsActive(Long threadId, String taskUuid) {
        taskPerThread.put(threadId, taskUuid);
    }

    void releaseThread(Long threadId) {
        taskPerThread.remove(threadId);
    }
}
