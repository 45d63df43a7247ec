package com.selradex.arsnspells.glyph.runtime;

import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.Dormancy;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The checks an imported glyph request must pass before it runs: {@link #casterRefusal} for the caster,
 * {@link #policyRefusal} for what the request asks of the glyph, and {@link #targetRefusal} for the
 * target.
 */
public final class GlyphAuthorization {
    private GlyphAuthorization() {}

    /**
     * Runs {@link #casterRefusal}, then {@link #policyRefusal}, then {@link #targetRefusal}.
     *
     * @return the first refusal, or {@code null} when the request may run
     */
    @Nullable
    public static Component refusal(ServerPlayer player,
                                    GlyphCastSession session,
                                    ImportedIronEffect effect,
                                    GlyphRequest request,
                                    Level world) {
        // The order fixes which refusal the player sees. A missing session is reported before
        // dormancy, and dormancy before a bad target.
        Component refusal = casterRefusal(player, session, world, effect);
        if (refusal != null) return refusal;
        refusal = policyRefusal(player, effect, request.effectiveLevel(), request.hit(), request.selfHit());
        if (refusal != null) return refusal;
        return targetRefusal(world, request.hit(), effect.entry().target());
    }

    /**
     * The caster's half: an open session owned by this player, a present and living caster that is not
     * automation, in the world the session was created in.
     */
    @Nullable
    public static Component casterRefusal(ServerPlayer player, @Nullable GlyphCastSession session,
                                          Level world, ImportedIronEffect effect) {
        // A null session takes the same path and gets the same message as every other caster
        // failure.
        if (session == null
                || session.closed
                || !session.owner.equals(player.getUUID())
                || player.isRemoved() || !player.isAlive() || player.hasDisconnected()
                || GlyphSessions.isAutomation(player)) {
            return Component.translatable("ars_n_spells.glyph.refused.not_admitted");
        }
        // The caster must still be in the dimension the session was created in.
        if (player.level() != world || !world.dimension().equals(session.dimension)) {
            return Component.translatable("ars_n_spells.glyph.refused.other_world", effect.spellName());
        }
        return null;
    }

    /**
     * What the request asks of the glyph, checked against the current behavior settings.
     *
     * @param player the caster, for the native refusal check
     * @param selfHit whether the request targets its own caster
     */
    @Nullable
    public static Component policyRefusal(ServerPlayer player,
                                          ImportedIronEffect effect,
                                          int arsLevel,
                                          HitResult hit,
                                          boolean selfHit) {
        // Read once, so every check below uses the same settings.
        GlyphBehaviorSnapshot snapshot = GlyphBehavior.current();
        if (!snapshot.settings().glyphsEnabled()) {
            return Component.translatable("ars_n_spells.glyph.validation.dormant",
                    effect.spellName(), Component.translatable(Dormancy.FEATURE_DISABLED.translationKey()));
        }
        VariantBehavior behavior = snapshot.variant(effect.key());
        if (!behavior.available()) {
            return Component.translatable("ars_n_spells.glyph.validation.dormant",
                    effect.spellName(), Component.translatable(behavior.dormancy().translationKey()));
        }
        if (GlyphSessions.requestedAboveMax(effect, arsLevel)) {
            return Component.translatable("ars_n_spells.glyph.refused.above_max_now",
                    effect.spellName());
        }
        // This calls GlyphRuntime's own target check, not this class's targetRefusal. It receives
        // the self-only flag for the spell.
        Component target = GlyphRuntime.targetRefusal(effect, effect.entry(), hit, selfHit,
                snapshot.selfOnly(effect.entry().spellId()));
        if (target != null) return target;
        // Reached only when every local check has passed.
        return IronGlyphBridges.get().nativeRefusal(player, effect.key().ironSpellId(), false);
    }

    /**
     * The live target: an entity must still exist, be alive and be in this world; its position (or the
     * hit position) must be loaded and inside the world border.
     */
    @Nullable
    public static Component targetRefusal(Level world, HitResult hit, CatalogEntry.TargetKind kind) {
        // POSITION targets skip the entity checks even on an entity hit, and fall through to the
        // position check using the hit location.
        if (hit instanceof EntityHitResult entityHit && kind != CatalogEntry.TargetKind.POSITION) {
            Entity entity = entityHit.getEntity();
            // The alive check applies only to living entities. Other entities need only exist and
            // be in this world.
            if (entity == null || entity.isRemoved() || entity.level() != world
                    || (entity instanceof LivingEntity living && !living.isAlive())) {
                return Component.translatable("ars_n_spells.glyph.refused.target_gone");
            }
            BlockPos pos = entity.blockPosition();
            return world.isLoaded(pos) && world.getWorldBorder().isWithinBounds(pos)
                    ? null : Component.translatable("ars_n_spells.glyph.refused.target_gone");
        }
        // A BlockHitResult of type MISS uses its location rather than its block position.
        BlockPos pos = hit instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK
                ? block.getBlockPos() : BlockPos.containing(hit.getLocation());
        // An unloaded or out-of-border position gets the same "target gone" message as a dead
        // entity.
        return world.isLoaded(pos) && world.getWorldBorder().isWithinBounds(pos)
                ? null : Component.translatable("ars_n_spells.glyph.refused.target_gone");
    }
}
