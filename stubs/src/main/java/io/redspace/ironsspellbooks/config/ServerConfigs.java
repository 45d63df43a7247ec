// Stand-in for Iron's Spells' server config: the casting and regeneration rules this mod reads, in a server
// ModConfigSpec that the Iron's stand-in mod registers. A stand-in written from this mod's call sites; not
// Iron's Spells' code.
package io.redspace.ironsspellbooks.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ServerConfigs {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.BooleanValue DISABLE_ADVENTURE_MODE_CASTING =
            BUILDER.define("disable_adventure_mode_casting", false);
    public static final ModConfigSpec.BooleanValue CREATIVE_COOLDOWN = BUILDER.define("creative_cooldown", false);
    public static final ModConfigSpec.BooleanValue CREATIVE_MANA_COST = BUILDER.define("creative_mana_cost", false);
    public static final ModConfigSpec.DoubleValue MANA_REGEN_MULTIPLIER =
            BUILDER.defineInRange("mana_regen_multiplier", 1.0, 0.0, 100.0);
    public static final ModConfigSpec SPEC = BUILDER.build();

    private ServerConfigs() {}
}
