package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridges;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The checks that may withhold a glyph outcome.
 *
 * <p>Every refusal here is a language key rather than an English string.</p>
 */
public final class GlyphExecutionPolicy {
    private GlyphExecutionPolicy() {
    }

    /**
     * Everything that forbids an occurrence from casting: the caster, the policy, the admitted
     * route and, when a hit is given, the target.
     *
     * @return a refusal key, or {@code null} if the occurrence may cast
     */
    @Nullable
    public static String refusal(ServerPlayer player, GlyphCastSession session,
                                 GlyphCastSession.Occurrence occurrence, Level world, @Nullable HitResult hit,
                                 @Nullable ResourceLocation form) {
        // The first refusal found is the one returned, so caster problems are reported before
        // policy, route and target.
        String caster = casterRefusal(player, session, world);
        if (caster != null) {
            return caster;
        }

        String policy = policyRefusal(player, occurrence, form);
        if (policy != null) {
            return policy;
        }

        String route = GlyphRoute.refusal(player, occurrence.admittedRoute);
        if (route != null) {
            return route;
        }
        // The target is checked only when a hit is given.
        return hit == null ? null : targetRefusal(world, hit, occurrence.definition.family());
    }

    /**
     * Whether the feature as a whole may run: it must be enabled and its behavior authoritative.
     */
    @Nullable
    public static String featureRefusal() {
        if (!AnsConfig.ironGlyphsEnabled()) {
            return "message.ars_n_spells.glyph.dormant.server_disabled";
        }
        if (!GlyphBehavior.live().authoritative()) {
            return "message.ars_n_spells.glyph.refused.config_pending";
        }
        return null;
    }

    /**
     * The occurrence's own checks: the feature, availability, its maximum, Iron's learning, and
     * its form. None of these concern the caster's session or the target.
     */
    @Nullable
    public static String policyRefusal(ServerPlayer player, GlyphCastSession.Occurrence occurrence,
                                       @Nullable ResourceLocation form) {
        String feature = featureRefusal();
        if (feature != null) {
            return feature;
        }

        ImportedGlyphDefinition definition = occurrence.definition;
        GlyphAvailability.Status status = GlyphAvailability.status(definition);
        if (!status.available()) {
            return status.reason().key();
        }

        // The effective maximum may have dropped below the occurrence's level.
        if (occurrence.augmentedLevel > GlyphBehavior.effectiveMax(definition)) {
            return "message.ars_n_spells.glyph.refused.above_max_now";
        }

        if (!IronGlyphBridges.get().meetsLearning(player, definition.spell())) {
            return "message.ars_n_spells.glyph.requires_irons_learning";
        }

        // Self-only spells accept no form but self.
        if (form != null
                && GlyphMappingSnapshot.current().selfOnly(definition.spell())
                && !GlyphFamily.Forms.SELF.equals(form)) {
            return "message.ars_n_spells.glyph.refused.self_only";
        }

        return null;
    }

    /**
     * Checks that do not depend on the glyph: an open session owned by this real player, who is
     * alive, present, and in the session's world.
     */
    @Nullable
    public static String casterRefusal(ServerPlayer player, GlyphCastSession session, Level world) {
        // Missing, closed and foreign sessions all share the no_session key, as do the caster
        // checks below.
        if (session == null || session.state() != GlyphCastSession.State.OPEN
                || !session.owner().equals(player.m_20148_())) {
            return "message.ars_n_spells.glyph.refused.no_session";
        }
        if (GlyphCasters.realPlayer(player) == null) {
            return "message.ars_n_spells.glyph.refused.no_session";
        }
        if (player.m_213877_() || !player.m_6084_() || player.m_9232_()) {
            return "message.ars_n_spells.glyph.refused.no_session";
        }
        // The player's level must be this world, and this world must be the session's dimension.
        if (player.m_9236_() != world || !world.m_46472_().equals(session.dimension())) {
            return "message.ars_n_spells.glyph.refused.other_world";
        }
        return null;
    }

    /**
     * Movement and summon glyphs only need a valid place; every other family needs a living
     * target when the hit is an entity.
     */
    @Nullable
    public static String targetRefusal(Level world, HitResult hit, GlyphFamily family) {
        // Movement and summon families check only the place, even for an entity hit, so a dead or
        // removed entity does not stop them.
        return family == GlyphFamily.MOVEMENT || family == GlyphFamily.SUMMON
                ? placeRefusal(world, hit)
                : targetRefusal(world, hit, true);
    }

    /**
     * An entity hit must still exist in this world, be alive if required, and stand on a loaded
     * position inside the world border. Any other hit is checked as a place.
     */
    @Nullable
    public static String targetRefusal(Level world, HitResult hit, boolean requireLiving) {
        if (hit instanceof EntityHitResult entityHit) {
            Entity entity = entityHit.m_82443_();
            if (entity == null || entity.m_213877_() || entity.m_9236_() != world) {
                return "message.ars_n_spells.glyph.refused.target_gone";
            }

            // Entities that are not LivingEntity pass even when a living target is required.
            if (requireLiving && entity instanceof LivingEntity living && !living.m_6084_()) {
                return "message.ars_n_spells.glyph.refused.target_gone";
            }

            BlockPos at = entity.m_20183_();
            // Checked at the entity's block position.
            return world.m_46749_(at) && world.m_6857_().m_61937_(at)
                    ? null : "message.ars_n_spells.glyph.refused.target_gone";
        }
        return placeRefusal(world, hit);
    }

    /**
     * A place must be loaded and inside the world border. Ownership of the land is not checked.
     */
    @Nullable
    public static String placeRefusal(Level world, HitResult hit) {
        // A BLOCK hit uses the struck block; a miss or any other hit uses the block containing the
        // hit location.
        BlockPos at = hit instanceof BlockHitResult block && block.m_6662_() == HitResult.Type.BLOCK
                ? block.m_82425_()
                : BlockPos.m_274446_(hit.m_82450_());
        return world.m_46749_(at) && world.m_6857_().m_61937_(at)
                ? null : "message.ars_n_spells.glyph.refused.target_gone";
    }
}
