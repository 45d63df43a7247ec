/*
 * Decides whether the mana bars are hidden for a ring mod's HUD, using only the client policy and
 * three flags supplied by the caller.
 */
package com.selradex.arsnspells.config;

public final class RingHudPolicy {

    private RingHudPolicy() {}

    public static boolean hidesManaBars(AnsSettings.ClientPolicy policy, boolean ringModPresent,
                                        boolean cursedOnly, boolean virtueOnly) {
        // A null policy keeps the bars shown.
        if (policy == null || !policy.hideManaBarWithRing() || !ringModPresent) {
            return false;
        }
        return (policy.lpSystem() && cursedOnly)
                || (policy.virtueAuraSystem() && virtueOnly);
    }
}
