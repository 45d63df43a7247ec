/*
 * Holds the marker for a prepaid cast and the test that tells a cross-mod Ars cast apart, by
 * whether the caster tool carries the CROSS_SPELLS data component.
 */
package com.selradex.arsnspells.casting;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.selradex.arsnspells.spell.ModDataComponents;

/** How an Ars cast is paid for and what it counts as. */
public final class ArsCastPayments {
    /** Marks a cast whose carrier already holds the cast's own Ars leg, so its resolver takes nothing more. */
    public static final String PREPAID = "ars_n_spells:prepaid";

    private ArsCastPayments() {
    }

    /**
     * Whether the cast is an inscribed Ars spell: one cast from an item that carries cross-mod
     * spells (an inscribed scroll, or an Iron's spell book with bound entries).
     */
    public static boolean isCrossCast(SpellContext ctx) {
        // Only the presence of the component counts; its value is not looked at.
        return ctx.getCasterTool().has(ModDataComponents.CROSS_SPELLS.get());
    }
}
