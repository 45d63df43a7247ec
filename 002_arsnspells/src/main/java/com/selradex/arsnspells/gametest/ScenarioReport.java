/*
 * Writes one info line per scenario in key=value form, so a skipped scenario and the missing mod
 * or setting can be found in the log.
 */
package com.selradex.arsnspells.gametest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One log line per game test scenario that depends on an optional package or setting: whether it
 * ran or was skipped, and for want of what, so that a pass without a run is not taken for a run.
 */
public final class ScenarioReport {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArsNSpells/GameTest");

    private ScenarioReport() {}

    public static void skipped(String missing, String scenario) {
        // The line carries result=SKIPPED and names what was missing, so a pass caused by a skip
        // can be told apart from a real run.
        LOGGER.info("[Scenario] scenario={} result=SKIPPED missing={}", scenario, missing);
    }

    public static void executed(String scenario) {
        LOGGER.info("[Scenario] scenario={} result=EXECUTED", scenario);
    }
}
