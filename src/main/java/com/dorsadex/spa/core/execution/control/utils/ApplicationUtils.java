/*
 * Static helpers that read environment variables on every call; clustered mode and death-pill
 * support each count as on when their variable holds a non-blank value.
 */
package com.dorsadex.spa.core.execution.control.utils;

import org.apache.commons.lang3.StringUtils;

public final class ApplicationUtils {

    private static final String ENV_VAR_MARATHON_APP_ID = "MARATHON_APP_ID";
    private static final String ENV_VAR_DEATH_PILL_COUNT_PATH = "SHARED_COUNT_PATH";

    private ApplicationUtils() {
    }

    public static boolean isCluster() {
        return StringUtils.isNotBlank(System.getenv(ENV_VAR_MARATHON_APP_ID));
    }

    public static boolean isDeathPillActivated() {
        return StringUtils.isNotBlank(getDeathPillCountPath());
    }

    public static String getDeathPillCountPath() {
        // Null when the variable is unset.
        return System.getenv(ENV_VAR_DEATH_PILL_COUNT_PATH);
    }
}
