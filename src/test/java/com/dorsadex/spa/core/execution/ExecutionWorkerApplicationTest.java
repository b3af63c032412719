/*
 * Runs integration tests of the worker against an in-process ZooKeeper TestingServer, whose
 * address is fed into the Spring context through zookeeper.connect.string. A static Curator client
 * reads and writes the death pill counter, while the injected services drive the app state, the
 * heartbeat and the death pill processor. The worker events that arrive on the control queue are
 * checked as JSON maps. Before each test the counter is reset to 0 and the queue is purged, so one
 * test's pills and events cannot reach another.
 */
package com.dorsadex.spa.core.execution;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.spa.core.execution.control.HeartbeatService;
import com.dorsadex.spa.core.execution.control.ShutdownService;
import com.dorsadex.spa.core.execution.control.deathpill.DeathPillProcessor;
import com.dorsadex.spa.core.execution.control.state.AppStateService;
import com.dorsadex.spa.core.execution.control.state.AppStatus;
import com.dorsadex.spa.core.execution.control.utils.ApplicationUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.Permission;
import java.time.Duration;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.shared.SharedCount;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A 200 ms heartbeat makes several beats fall inside each wait, and rebuilding the context after
 * every test discards any death pill state a test leaves behind.
 */
@SpringBootTest(properties = "worker.heartbeat.delay.ms=200")
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class ExecutionWorkerApplicationTest {

	private static final String QUEUE = "exec._sys.worker.control";

	private static TestingServer zooKeeper;
	private static CuratorFramework client;

	@Autowired
	private AppStateService appStateService;
	@Autowired
	private HeartbeatService heartbeatService;
	@Autowired
	private DeathPillProcessor deathPillProcessor;
	@Autowired
	private AmqpAdmin amqpAdmin;
	@Autowired
	@Qualifier("rabbitTemplateWorkerEventQueue")
	private RabbitTemplate rabbitTemplate;

	@DynamicPropertySource
	static void zooKeeper(DynamicPropertyRegistry registry) throws Exception {
		// The property source is resolved while the context is built, so the server is running and
		// the client started before the Curator bean connects.
		zooKeeper = new TestingServer();
		client = CuratorFrameworkFactory.newClient(zooKeeper.getConnectString(), new RetryOneTime(100));
		client.start();
		// Registered as a supplier, so the connect string is read when the property is needed.
		registry.add("zookeeper.connect.string", zooKeeper::getConnectString);
	}

	@AfterAll
	static void closeZooKeeper() throws Exception {
		client.close();
		zooKeeper.close();
	}

	@BeforeEach
	void resetCounterAndQueue() throws Exception {
		setCounter(0);
		amqpAdmin.purgeQueue(QUEUE, false);
	}

	@Test
	void idleWorkerTakesDeathPillAndSendsItsState() throws Exception {
		// With the counter at 2, the idle worker takes one pill and leaves the counter at 1.
		setCounter(2);

		// Taking and applying the pill happen asynchronously, so the test polls for up to 10 s
		// instead of asserting at once.
		await().atMost(Duration.ofSeconds(10)).until(appStateService::isDeathPillApplied);
		assertEquals(1, counter());
		// The heartbeat keeps running after the pill is applied, which is what lets it send the
		// DeathPillAppliedEvent checked next.
		assertTrue(heartbeatService.isActive());
		Map<?, ?> event = receiveEvent("DeathPillAppliedEvent");
		assertEquals("instance-1", event.get("instanceId"));
		assertEquals("node-1", event.get("clusterNode"));
		assertEquals("group-1", event.get("workerGroupId"));
		assertEquals("com.dorsadex:worker:1.0:jar", event.get("gavp"));
		assertEquals("client-1", event.get("clientId"));
		assertEquals("execution-worker", event.get("appType"));
	}

	@Test
	void busyWorkerTakesDeathPillWhenTaskEnds() throws Exception {
		// The current thread's id is used so that releaseThread later frees the same registration.
		long threadId = Thread.currentThread().getId();
		appStateService.registryTask(threadId, "task-1");
		setCounter(1);
		// The second gives the worker time to see the counter; because it is busy it must leave
		// the pill, so the counter stays 1 and the status stays IN_PROGRESS.
		Thread.sleep(1000);

		assertEquals(1, counter());
		assertEquals(AppStatus.IN_PROGRESS, appStateService.getAppState().getStatus());

		appStateService.releaseThread(threadId);
		// Called directly to stand for the end of a task: the now idle worker takes the pill, so
		// the counter goes from 1 to 0 and the status becomes READY_TO_DIE.
		deathPillProcessor.processOnTaskEnd();

		assertEquals(0, counter());
		assertEquals(AppStatus.READY_TO_DIE, appStateService.getAppState().getStatus());
	}

	@Test
	void heartbeatSendsStateOtherThanDeathPill() throws Exception {
		// the first beats fail: a worker in progress has no state event
		heartbeatService.start();
		// The 500 ms covers about two beats at 200 ms while the worker is still in progress.
		Thread.sleep(500);
		// The exceeded soft memory limit gives the state an event, which a later beat sends.
		appStateService.applySoftMemoryThresholdExceed();

		receiveEvent("SoftMemoryLimitExceedEvent");

		heartbeatService.stop();
		assertFalse(heartbeatService.isActive());
	}

	@Test
	void requestedShutdownClosesContextAndExits() {
		// a worker of its own: the shutdown closes its context
		ConfigurableApplicationContext context = SpringApplication.run(ExecutionWorkerApplication.class,
				"--zookeeper.connect.string=" + zooKeeper.getConnectString());
		ShutdownService shutdownService = context.getBean(ShutdownService.class);
		// No shutdown has been requested yet, so this call must leave the context active.
		shutdownService.processShutdownIfRequested();
		assertTrue(context.isActive());

		shutdownService.requestShutdown();
		// The security manager turns System.exit into a SecurityException so the test JVM keeps
		// running; the empty checkPermission allows every other check.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			SecurityException exit = assertThrows(SecurityException.class, shutdownService::processShutdownIfRequested);
			// The expected exit status is 100.
			assertEquals("exit 100", exit.getMessage());
		} finally {
			// Restored in finally so that the rest of the JVM is not left blocked from exiting.
			System.setSecurityManager(null);
		}
		// The context is already closed, which shows that the shutdown closes it before calling
		// exit.
		assertFalse(context.isActive());
	}

	/**
	 * Polls the queue for up to 10 s, waiting up to 1 s per receive, and drops messages of other
	 * types; for example, a DeathPillTakenEvent that arrives before the DeathPillAppliedEvent is
	 * consumed and skipped. When the deadline passes it fails with an AssertionError.
	 */
	private Map<?, ?> receiveEvent(String type) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			Message message = rabbitTemplate.receive(QUEUE, 1000);
			if (message != null) {
				Map<?, ?> event = new ObjectMapper().readValue(message.getBody(), Map.class);
				if (type.equals(event.get("type"))) {
					return event;
				}
			}
		}
		throw new AssertionError("No " + type + " on " + QUEUE);
	}

	private static int counter() throws Exception {
		// Opens a short-lived SharedCount on the death pill path; the seed 0 applies only if the
		// node does not exist yet, and try-with-resources closes the count afterwards.
		try (SharedCount count = new SharedCount(client, ApplicationUtils.getDeathPillCountPath(), 0)) {
			count.start();
			return count.getCount();
		}
	}

	private static void setCounter(int value) throws Exception {
		try (SharedCount count = new SharedCount(client, ApplicationUtils.getDeathPillCountPath(), 0)) {
			count.start();
			// setCount overwrites the value whatever it holds, unlike the versioned trySetCount.
			count.setCount(value);
		}
	}
}
