package com.selradex.arsnspells.spell.irons;

import net.minecraft.resources.ResourceLocation;

/**
 * The proxy Iron's spells that stand for Ars spells bound into Iron's books, one per pool id:
 * {@code ars_n_spells:ars_cross_<pool id>}, counted from 1.
 */
public final class ArsCrossProxyRegistry {
    private static final String PREFIX = "ars_cross_";

    private ArsCrossProxyRegistry() {}

    /** The pool id a proxy spell id names; 0 for any other spell. */
    public static int poolIdOf(ResourceLocation ironsSpellId) {
        String path = ironsSpellId.getPath();
        if (!"ars_n_spells".equals(ironsSpellId.getNamespace()) || !path.startsWith(PREFIX)) return 0;
        try {
            return Math.max(0, Integer.parseInt(path.substring(PREFIX.length())));
        } catch (NumberFormatException notAProxy) {
            return 0;
        }
    }
}
