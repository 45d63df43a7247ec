/*
 * Lists the five ways the two mana pools can be joined, each with the lower-case name it is stored
 * under. AnsConfig checks the mode setting against these names, so the constants define what the
 * config file accepts.
 */
package com.selradex.arsnspells.config;

/**
 * How the Ars and Iron's mana pools are joined. The config name is the lower-case spelling used in
 * the config file, on the wire and in lang keys ({@code ars_n_spells.settings.mode.<name>}); the
 * declaration order is the order the settings screen cycles through.
 */
public enum ManaUnificationMode {
    DISABLED("disabled"),
    SEPARATE("separate"),
    ARS_PRIMARY("ars_primary"),
    ISS_PRIMARY("iss_primary"),
    HYBRID("hybrid");

    private final String configName;

    ManaUnificationMode(String configName) {
        this.configName = configName;
    }

    public String getConfigName() {
        return configName;
    }
}
