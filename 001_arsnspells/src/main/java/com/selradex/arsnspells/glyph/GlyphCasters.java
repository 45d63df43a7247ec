package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.ANFakePlayer;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.wrapped_caster.PlayerCaster;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.FakePlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a cast is attributable to a single real player — and so whether
 * the glyph bridge may touch it at all.
 */
public final class GlyphCasters {

    private GlyphCasters() {}

    /**
     * The live server player behind a cast, or {@code null}. Fake players used
     * by automation are rejected, as is any player that is removed or dead.
     */
    @Nullable
    public static ServerPlayer realPlayer(@Nullable Entity entity) {
        // Forge fake players are ServerPlayer subclasses, so they must be excluded explicitly
        // before the cast is accepted.
        if (!(entity instanceof ServerPlayer player) || isAutomation(entity)) {
            return null;
        }
        return player.m_213877_() || !player.m_6084_() ? null : player;
    }

    /**
     * Whether the entity is a fake player, either Forge's or Ars Nouveau's.
     */
    public static boolean isAutomation(@Nullable Entity entity) {
        return entity instanceof FakePlayer || entity instanceof ANFakePlayer;
    }

    /**
     * The real player behind a cast, or {@code null} unless the cast also comes
     * through a player caster.
     */
    @Nullable
    public static ServerPlayer admissible(@Nullable Entity entity, SpellContext context) {
        ServerPlayer player = realPlayer(entity);
        // A null context refuses the cast. A real player casting through any caster other than
        // PlayerCaster is also refused.
        return player == null || context == null || !(context.getCaster() instanceof PlayerCaster)
                ? null : player;
    }
}
