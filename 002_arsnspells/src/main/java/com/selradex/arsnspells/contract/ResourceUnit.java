package com.selradex.arsnspells.contract;

/** The resources a cost can be paid in. */
public enum ResourceUnit {
    /**
     * Every ResourceAmount carries one of these; ResourceAmount never converts between units.
     */
    ARS_MANA,
    IRONS_MANA,
    LP,
    AURA
}
