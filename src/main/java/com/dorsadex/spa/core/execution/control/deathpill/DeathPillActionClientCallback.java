package com.dorsadex.spa.core.execution.control.deathpill;

/**
 * Both hooks run under the DeathPillProcessor lock, just before the heartbeat starts.
 */
public interface DeathPillActionClientCallback {

    /**
     * Method is called just after worker receives death pill
     */
    void onDeathPillRetrieved();

    /**
     * Method is called just after death pill is applied
     */
    void onDeathPillApplied();
}
