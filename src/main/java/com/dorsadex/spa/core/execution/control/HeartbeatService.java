/*
 * Publishes the app's current state as a JSON message through RabbitMQ, once at start and then on
 * a fixed period. start schedules a HeartbeatTask on a single-thread scheduler, and each run calls
 * publishState, which builds the event from AppStateService via EventFactory, serializes it and
 * sends it. start and stop are synchronized and share activeBeatTask, whose cancellation state is
 * what isActive reports. The bean exists only when the death-pill condition matches.
 */
package com.dorsadex.spa.core.execution.control;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.spa.core.execution.amqp.MessageUtils;
import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.event.worker.WorkerEvent;
import com.dorsadex.spa.core.execution.control.state.AppStateService;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(DeathPillEnabled.class)
public class HeartbeatService {

    private static final Logger logger = LoggerFactory.getLogger(HeartbeatService.class);

    /**
     * One thread, so beats never run at the same time; it lives as long as the bean and is shut
     * down only in destroy.
     */
    private ScheduledExecutorService beat =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                    .setNameFormat("heartbeat-%d").build());

    /**
     * Period between beat starts in milliseconds, 20000 (20 seconds) unless configured.
     */
    @Value("${worker.heartbeat.delay.ms:20000}")
    private long heartbeatDelayMs;

    @Autowired
    @Qualifier("rabbitTemplateWorkerEventQueue")
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private AppStateService appStateService;

    /**
     * volatile so isActive, which is not synchronized, sees the task that start set on another
     * thread.
     */
    private volatile ScheduledFuture<?> activeBeatTask;

    @PreDestroy
    void destroy() {
        // Interrupts a beat in progress; any later start call would be rejected by the shut-down
        // executor with RejectedExecutionException.
        beat.shutdownNow();
    }

    public void publishState() {
        // Throws IllegalArgumentException for a status outside EventFactory's four cases; when
        // called from HeartbeatTask that is caught and logged.
        WorkerEvent workerEvent = EventFactory.createAppEvent(appStateService.getAppState());
        Message stateMessage = createStateMessage(workerEvent);

        // The single-string send overload treats the string as the routing key on the template's
        // default exchange.
        rabbitTemplate.send("exec._sys.worker.control", stateMessage);

        logger.trace("Death pill message '{}' was sent.", workerEvent.getType());
    }

    public synchronized void start() {
        if (isActive()) {
            logger.info("Heartbeat has already started.");
            return;
        }
        // Initial delay 0 sends the first beat immediately; at fixed rate, a beat that outlasts
        // the delay makes the next one start late instead of overlapping.
        activeBeatTask = beat.scheduleAtFixedRate(new HeartbeatTask(this), 0,
                heartbeatDelayMs, TimeUnit.MILLISECONDS);
        logger.info("Start heartbeat.");
    }

    public synchronized void stop() {
        if (!isActive()) {
            logger.info("Heartbeat has already stopped.");
            return;
        }
        // cancel(true) interrupts a running beat; the cancelled task makes isActive false, so a
        // later start schedules a fresh one.
        activeBeatTask.cancel(true);
        logger.info("Stop heartbeat.");
    }

    public boolean isActive() {
        // activeBeatTask is null until the first start, which this treats as inactive.
        return activeBeatTask != null && !activeBeatTask.isCancelled();
    }

    private Message createStateMessage(WorkerEvent workerEvent) {
        byte[] body = MessageUtils.serialize(workerEvent);
        MessageProperties messageProperties = MessageUtils.createJsonMessageProperties(body);
        return new Message(body, messageProperties);
    }
}
