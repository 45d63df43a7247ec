/*
 * Decides on the server what a player's cast hits by tracing from the eye for a block within the
 * player's interaction reach and an entity within a fixed range. It then reconciles that pick with
 * an optional client hint. resolve refuses hints from another dimension and traces along the
 * hint's rotation when it has valid aim, otherwise along the server view vector. It tags the
 * result with how it was reached. A hint naming a block or entity that the first trace misses gets
 * one more trace straight toward its claimed point, limited by distance and angle. If that also
 * fails, the hint is reported stale along with the server's own pick.
 */
package com.selradex.arsnspells.spell.target;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.util.MathUtil;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSensitive;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CastTargetResolver {

    /**
     * Entity traces reach 25 blocks. MAX_RECONSTRUCTION_DEGREES caps how far from the aim
     * direction a claimed point may lie and still earn a re-trace. The tolerance adds one block of
     * slack to the allowed claim distance.
     */
    public static final int ARS_ENTITY_TRACE_RANGE = 25;
    public static final double MAX_RECONSTRUCTION_DEGREES = 15.0;
    public static final double CLAIM_DISTANCE_TOLERANCE = 1.0;

    private CastTargetResolver() {}

    public static boolean isSensitive(Spell spell, LivingEntity caster) {
        return spell.getBuffsAtIndex(0, caster, AugmentSensitive.INSTANCE) > 0;
    }

    public static double blockReach(ServerPlayer player) {
        // For example, an interaction range attribute of 4.5 gives a trace length of 5.0.
        return 0.5D + player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public static ValidatedCastTarget resolve(ServerPlayer player, Spell spell, @Nullable CastTargetHint hint) {
        ServerLevel level = player.serverLevel();
        ResourceKey<Level> dimension = level.dimension();

        // A hint without a dimension skips this check.
        if (hint != null && hint.dimension() != null && !hint.dimension().equals(dimension.location())) {
            return ValidatedCastTarget.refused(dimension, "message.ars_n_spells.cast.target.wrong_dimension");
        }

        boolean sensitive = isSensitive(spell, player);
        boolean aimed = hint != null && hint.hasAim();
        Vec3 eye = player.getEyePosition(1f);
        Vec3 look = aimed
                ? Vec3.directionFromRotation(hint.pitch(), hint.wrappedYaw())
                : player.getViewVector(1f);
        ValidatedCastTarget.Resolution baseResolution = aimed
                ? ValidatedCastTarget.Resolution.AIMED_PICK
                : ValidatedCastTarget.Resolution.SERVER_PICK;

        // The pick is computed before the hint kind is examined because the no-hint, confirmed and
        // stale paths all return it.
        Pick pick = pick(player, level, eye, look, sensitive);

        if (hint == null || hint.kind() == CastTargetHint.Kind.NONE) {
            return pick.toTarget(dimension, sensitive, baseResolution);
        }
        if (pick.matches(hint)) {
            return pick.toTarget(dimension, sensitive, ValidatedCastTarget.Resolution.HINT_CONFIRMED);
        }

        // Re-trace toward the claimed point when it is within reach and close to the aim direction.
        Vec3 toClaim = hint.location().subtract(eye);
        double claimDistance = toClaim.length();
        // With a 4.5 interaction range, a block claim may lie at most 4.5 + 0.5 + 1.0 = 6.0 away;
        // an entity claim may lie at most 26 away.
        double maxDistance = (hint.kind() == CastTargetHint.Kind.BLOCK
                ? blockReach(player) : ARS_ENTITY_TRACE_RANGE) + CLAIM_DISTANCE_TOLERANCE;
        // A claim at the eye itself has no direction to trace, so near-zero distances are skipped.
        if (claimDistance > 1.0e-6D && claimDistance <= maxDistance
                && angleDegrees(look, toClaim) <= MAX_RECONSTRUCTION_DEGREES) {
            // The re-trace uses the same reach limits as the first pick; only the direction
            // changes.
            Pick reaim = pick(player, level, eye, toClaim.normalize(), sensitive);
            if (reaim.matches(hint)) {
                return reaim.toTarget(dimension, sensitive, ValidatedCastTarget.Resolution.HINT_RECONSTRUCTED);
            }
        }
        // This fallback returns the server's own pick, never the claimed target.
        return pick.toTarget(dimension, sensitive, ValidatedCastTarget.Resolution.HINT_STALE);
    }

    record Pick(BlockHitResult block, @Nullable EntityHitResult entity) {

        boolean matches(CastTargetHint hint) {
            return switch (hint.kind()) {
                case ENTITY -> entity != null && entity.getEntity().getId() == hint.entityId();
                // A BLOCK claim fails when an entity is in front, since toTarget would then target
                // the entity instead.
                case BLOCK -> entity == null
                        && block.getType() == HitResult.Type.BLOCK
                        && block.getBlockPos().equals(hint.blockPos());
                default -> false;
            };
        }

        ValidatedCastTarget toTarget(ResourceKey<Level> dimension, boolean sensitive,
                                     ValidatedCastTarget.Resolution resolution) {
            if (entity != null) {
                // A picked entity that is not living still wins over the block behind it, but it
                // becomes an AIR target at the entity hit point.
                if (entity.getEntity() instanceof LivingEntity living) {
                    return new ValidatedCastTarget(ValidatedCastTarget.Kind.ENTITY, null, living,
                            entity.getLocation(), dimension, sensitive, resolution, null);
                }
                return new ValidatedCastTarget(ValidatedCastTarget.Kind.AIR, null, null,
                        entity.getLocation(), dimension, sensitive, resolution, null);
            }
            // With Sensitive, a missed trace still yields a BLOCK target whose hit result has MISS
            // type, located at the trace end point.
            if (block.getType() == HitResult.Type.BLOCK || sensitive) {
                return new ValidatedCastTarget(ValidatedCastTarget.Kind.BLOCK, block, null,
                        block.getLocation(), dimension, sensitive, resolution, null);
            }
            return new ValidatedCastTarget(ValidatedCastTarget.Kind.AIR, null, null,
                    block.getLocation(), dimension, sensitive, resolution, null);
        }
    }

    static Pick pick(ServerPlayer player, ServerLevel level, Vec3 eye, Vec3 look, boolean sensitive) {
        Vec3 blockEnd = eye.add(look.scale(blockReach(player)));
        BlockHitResult block = level.clip(new ClipContext(eye, blockEnd, ClipContext.Block.OUTLINE,
                sensitive ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, player));

        Vec3 entityEnd = eye.add(look.scale(ARS_ENTITY_TRACE_RANGE));
        AABB box = player.getBoundingBox().expandTowards(look.scale(ARS_ENTITY_TRACE_RANGE)).inflate(1.0D);
        EntityHitResult entity = MathUtil.traceEntities(player, eye, entityEnd, box,
                e -> !e.isSpectator() && e.isPickable(), ARS_ENTITY_TRACE_RANGE);

        // An entity beyond the hit block is hidden behind it, so the block takes priority.
        if (entity != null && block.getType() == HitResult.Type.BLOCK
                && eye.distanceToSqr(entity.getLocation()) > eye.distanceToSqr(block.getLocation())) {
            entity = null;
        }
        if (entity != null && !isTargetable(level, entity.getEntity())) {
            entity = null;
        }
        if (block.getType() == HitResult.Type.BLOCK && !isLoadedInBorder(level, block)) {
            // A block hit in an unloaded chunk or outside the world border becomes a miss at the
            // same point, so toTarget treats it as air unless the cast is sensitive.
            block = BlockHitResult.miss(block.getLocation(), block.getDirection(), block.getBlockPos());
        }
        return new Pick(block, entity);
    }

    private static boolean isTargetable(ServerLevel level, Entity entity) {
        return entity.isAlive() && !entity.isRemoved()
                && entity.level() == level
                && level.getWorldBorder().isWithinBounds(entity.blockPosition())
                && level.isLoaded(entity.blockPosition());
    }

    private static boolean isLoadedInBorder(ServerLevel level, BlockHitResult block) {
        return level.isLoaded(block.getBlockPos())
                && level.getWorldBorder().isWithinBounds(block.getBlockPos());
    }

    private static double angleDegrees(Vec3 a, Vec3 b) {
        double denominator = a.length() * b.length();
        // Zero-length input reports 180 degrees so the reconstruction angle check fails.
        if (denominator < 1.0e-9D) {
            return 180.0D;
        }
        double cos = a.dot(b) / denominator;
        // Clamping keeps rounding error from pushing the cosine past ±1, where acos would return
        // NaN. For example, a=(0,0,1) and b=(1,0,1) give cos ≈ 0.707, which is 45 degrees, beyond
        // the 15-degree limit.
        cos = Math.max(-1.0D, Math.min(1.0D, cos));
        return Math.toDegrees(Math.acos(cos));
    }

    public static ResourceLocation dimensionId(Level level) {
        return level.dimension().location();
    }
}
