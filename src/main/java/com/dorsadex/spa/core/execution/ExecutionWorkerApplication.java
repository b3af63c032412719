/*
 * Starts the execution worker as a Spring Boot application and declares the beans for ZooKeeper
 * access, RabbitMQ sending, the worker control queue and the death pill callback. The Curator
 * client is created only when the DeathPillEnabled condition matches, and Spring calls its start
 * method after creating it and its close method when the context shuts down. The callback only
 * logs the two death pill steps.
 */
package com.dorsadex.spa.core.execution;

import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.deathpill.DeathPillActionClientCallback;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;

@SpringBootApplication
public class ExecutionWorkerApplication {

	private static final Logger logger = LoggerFactory.getLogger(ExecutionWorkerApplication.class);

	public static void main(String[] args) {
		SpringApplication.run(ExecutionWorkerApplication.class, args);
	}

	@Bean(initMethod = "start", destroyMethod = "close")
	@Conditional(DeathPillEnabled.class)
	public CuratorFramework curatorFramework(@Value("${zookeeper.connect.string:localhost:2181}") String connectString) {
		// Without the zookeeper.connect.string property the client connects to localhost:2181, and
		// Curator retries a failed operation at most 3 times, starting from a 1000 ms sleep that
		// grows between attempts.
		return CuratorFrameworkFactory.newClient(connectString, new ExponentialBackoffRetry(1000, 3));
	}

	@Bean
	public RabbitTemplate rabbitTemplateWorkerEventQueue(ConnectionFactory connectionFactory) {
		return new RabbitTemplate(connectionFactory);
	}

	@Bean
	public Queue workerControlQueue() {
		// The test purges and reads this same queue name, so both must change together.
		return new Queue("exec._sys.worker.control");
	}

	@Bean
	public DeathPillActionClientCallback deathPillActionClientCallback() {
		return new DeathPillActionClientCallback() {
			@Override
			public void onDeathPillRetrieved() {
				logger.info("Worker retrieved the death pill.");
			}

			@Override
			public void onDeathPillApplied() {
				logger.info("Worker applied the death pill.");
			}
		};
	}
}
