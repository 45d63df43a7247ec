package com.selradex.arsnspells.spell.target;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A cast target as the <em>server</em> resolved it from a hit result, bound
 * to the dimension it was resolved in.
 */
public record ValidatedCastTarget(
        CastTargetKind kind,
        ResourceKey<Level> dimension,
        Vec3 location,
        @Nullable BlockPos blockPos,
        @Nullable Direction face,
        boolean inside,
        int entityId,
        @Nullable UUID entityUuid
) {

    /** Builds a validated target from the hit the server's own ray-cast resolved. */
    public static ValidatedCastTarget of(Level level, HitResult hit) {
        ResourceKey<Level> dimension = level.m_46472_();
        // Entity hits come first; the stored UUID lets entity() reject a different entity that
        // later takes the same id.
        if (hit instanceof EntityHitResult entityHit) {
            Entity entity = entityHit.m_82443_();
            return new ValidatedCastTarget(CastTargetKind.ENTITY, dimension, hit.m_82450_(),
                    null, null, false, entity.m_19879_(), entity.m_20148_());
        }
        // A block hit whose type is not BLOCK falls through to air but keeps its block and face as
        // the anchor.
        if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK) {
            return new ValidatedCastTarget(CastTargetKind.BLOCK, dimension, hit.m_82450_(),
                    blockHit.m_82425_().m_7949_(), blockHit.m_82434_(),
                    blockHit.m_82436_(), -1, null);
        }
        // Anything else is air, anchored at the hit's block position or at
        // the block containing the hit location.
        BlockPos anchor = hit instanceof BlockHitResult blockHit
                ? blockHit.m_82425_().m_7949_()
                : BlockPos.m_274446_(hit.m_82450_());
        Direction face = hit instanceof BlockHitResult blockHit
                ? blockHit.m_82434_() : Direction.UP;
        return new ValidatedCastTarget(CastTargetKind.AIR, dimension, hit.m_82450_(),
                anchor, face, false, -1, null);
    }

    /**
     * Resolves the entity this target points at, or null when it is not an
     * entity target, is in another dimension, is gone or removed, or its UUID
     * no longer matches.
     */
    @Nullable
    public Entity entity(Level level) {
        // The id was resolved in the stored dimension, so a lookup in any other level returns
        // null.
        if (kind != CastTargetKind.ENTITY || !level.m_46472_().equals(dimension)) {
            return null;
        }
        Entity entity = level.m_6815_(entityId);
        if (entity == null || entity.m_213877_() || !entity.m_20148_().equals(entityUuid)) {
            return null;
        }
        return entity;
    }

    /**
     * Rebuilds a {@link HitResult} from the stored data rather than from a
     * fresh trace. Null means the target no longer resolves.
     */
    @Nullable
    public HitResult resolve(Level level) {
        // Every kind, air included, resolves to null outside the stored dimension.
        if (!level.m_46472_().equals(dimension)) {
            return null;
        }
        return switch (kind) {
            case ENTITY -> {
                Entity entity = entity(level);
                yield entity == null ? null : new EntityHitResult(entity, location);
            }
            case BLOCK -> level.m_46749_(blockPos)
                    ? new BlockHitResult(location, face, blockPos, inside)
                    : null;
            // Air is rebuilt from the stored location; of() always sets anchor and face, so the UP
            // and containing-block fallbacks only cover records built directly.
            case AIR -> BlockHitResult.m_82426_(location,
                    face == null ? Direction.UP : face,
                    blockPos == null ? BlockPos.m_274446_(location) : blockPos);
        };
    }

    @Override
    public String toString() {
        return switch (kind) {
            case ENTITY -> "entity#" + entityId;
            case BLOCK -> "block" + blockPos.m_123344_() + "/" + face;
            case AIR -> "air";
        };
    }

    @Nullable
    public BlockPos blockPos() {
        return blockPos;
    }

    @Nullable
    public Direction face() {
        return face;
    }

    @Nullable
    public UUID entityUuid() {
        return entityUuid;
    }
}
