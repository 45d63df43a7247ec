/*
 * Names the three attribute-modifier ids this mod puts on players and hands them out as one fixed
 * set. With that set, cleanup can remove every one of them without knowing which attribute each
 * sits on.
 */
package com.selradex.arsnspells.bridge;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** The ids of every attribute modifier this mod puts on a player; nothing else carries them. */
public final class AnsModifierIdentities {
    /** Iron's {@code max_mana}: the shared ceiling built from Ars's maximum and Ars gear. */
    public static final ResourceLocation ARS_GEAR_MAX_MANA = id("ars_gear_max_mana");
    /** Iron's {@code max_mana}: the max-mana part of active Ars potions, under {@code iss_primary}. */
    public static final ResourceLocation ARS_POTION_MAX_MANA = id("ars_potion_max_mana");
    /** Iron's {@code mana_regen}: the regeneration of active Ars potions, converted. */
    public static final ResourceLocation ARS_POTION_MANA_REGEN = id("ars_potion_mana_regen");

    /**
     * Set.of gives an immutable set and throws at class initialisation if two constants are equal,
     * so every id must have its own path.
     */
    private static final Set<ResourceLocation> ALL =
            Set.of(ARS_GEAR_MAX_MANA, ARS_POTION_MAX_MANA, ARS_POTION_MANA_REGEN);

    private AnsModifierIdentities() {}

    public static Set<ResourceLocation> allIdentities() {
        return ALL;
    }

    private static ResourceLocation id(String path) {
        // The namespace is written out instead of read from ArsNSpells.MOD_ID, so the two must
        // stay equal.
        return ResourceLocation.fromNamespaceAndPath("ars_n_spells", path);
    }
}
