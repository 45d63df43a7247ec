// Stand-in for Ars Nouveau's server config: the regeneration interval and the max mana per glyph, in a server
// ModConfigSpec that the Ars stand-in mod registers. A stand-in written from this mod's call sites; not Ars
// Nouveau's code.
package com.hollingsworth.arsnouveau.setup.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ServerConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /** Ars mana regenerates on every this-many-th server tick. */
    public static final ModConfigSpec.IntValue REGEN_INTERVAL = BUILDER.defineInRange("regen_interval", 5, 1, 20 * 60);
    /** Max mana each counted glyph adds. */
    public static final ModConfigSpec.IntValue GLYPH_MAX_BONUS = BUILDER.defineInRange("glyph_max_bonus", 15, 0, 10_000);
    /** How long a spell projectile flies before it expires, in seconds. */
    public static final ModConfigSpec.IntValue PROJECTILE_TTL = BUILDER.defineInRange("projectile_ttl", 60, 1, 3600);
    public static final ModConfigSpec SPEC = BUILDER.build();

    private ServerConfig() {}
}
