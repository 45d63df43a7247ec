package com.selradex.arsnspells.compat.irons_spells;

import io.redspace.ironsspellbooks.config.ServerConfigs;

/** Iron's mana regen settings as used by ArsNSpells. */
public final class IronsRegenSettings {

    private IronsRegenSettings() {}

    /** Iron's regen interval in ticks, held as a fixed value. */
    public static int regenTicks() {
        return 10;
    }

    /**
     * Iron's {@code ServerConfigs.MANA_REGEN_MULTIPLIER}. Falls back to {@code 1.0} when the config is not loaded
     * yet or the value is missing or not finite.
     */
    public static double multiplier() {
        try {
            Double value = ServerConfigs.MANA_REGEN_MULTIPLIER.get();
            // NaN or infinity would carry into every regen calculation, so only finite values pass
            // through.
            return value != null && Double.isFinite(value) ? value : 1.0;
        } catch (IllegalStateException notLoaded) {
            return 1.0;
        }
    }
}
