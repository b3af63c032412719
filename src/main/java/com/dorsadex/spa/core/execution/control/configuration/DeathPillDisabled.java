/*
 * Spring condition that matches exactly when ApplicationUtils reports the death pill as not
 * activated, the inverse of DeathPillEnabled, so annotated beans are registered only then.
 */
package com.dorsadex.spa.core.execution.control.configuration;

import com.dorsadex.spa.core.execution.control.utils.ApplicationUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DeathPillDisabled implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return !ApplicationUtils.isDeathPillActivated();
    }
}
