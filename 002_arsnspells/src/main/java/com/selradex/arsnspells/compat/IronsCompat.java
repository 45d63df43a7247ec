/*
 * Reports whether Iron's Spells 'n Spellbooks is present by asking the loader's mod list for its
 * id, and treats a mod list that does not exist yet as the mod being absent.
 */
package com.selradex.arsnspells.compat;

import net.neoforged.fml.ModList;

/** Whether Iron's Spells 'n Spellbooks is loaded; Iron's classes are touched only behind this. */
public final class IronsCompat {

    public static final String MOD_ID = "irons_spellbooks";

    private IronsCompat() {}

    public static boolean isLoaded() {
        // Before the mod list exists nothing is loaded.
        ModList mods = ModList.get();
        return mods != null && mods.isLoaded(MOD_ID);
    }
}
