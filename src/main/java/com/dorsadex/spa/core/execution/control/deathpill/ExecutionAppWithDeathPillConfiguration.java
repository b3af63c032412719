/*
 * Defines the shared death-pill counter for execution workers with the death pill enabled: a
 * Curator SharedCount at the path ApplicationUtils provides, seeded with 0. Spring calls start
 * after creating it and close on shutdown, so dependents such as DeathPillCountListener receive a
 * counter that is already started.
 */
package com.dorsadex.spa.core.execution.control.deathpill;

import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.utils.ApplicationUtils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.shared.SharedCount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("execution-worker")
@Conditional(DeathPillEnabled.class)
public class ExecutionAppWithDeathPillConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(ExecutionAppWithDeathPillConfiguration.class);

	@Bean(initMethod = "start", destroyMethod = "close")
	public SharedCount deathPillCounter(CuratorFramework curatorFramework) {
		String deathPillCountPath = ApplicationUtils.getDeathPillCountPath();

		logger.info("Init death pill counter '{}'", deathPillCountPath);

		// The seed 0 is used only when the node does not exist yet; an existing value at the path
		// is kept.
		return new SharedCount(curatorFramework, deathPillCountPath, 0);
	}

}
