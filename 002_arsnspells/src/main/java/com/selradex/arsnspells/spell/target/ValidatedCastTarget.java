/*
 * Holds the server's final decision for a cast: its kind, the block hit or living entity when
 * there is one, the hit point, the dimension, and whether Sensitive applied. It also records how
 * the target was reached and a message key when the cast was refused.
 */
package com.selradex.arsnspells.spell.target;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record ValidatedCastTarget(
        Kind kind,
        @Nullable BlockHitResult block,
        @Nullable LivingEntity entity,
        Vec3 location,
        ResourceKey<Level> dimension,
        boolean sensitive,
        Resolution resolution,
        @Nullable String refusalKey
) {

    public enum Kind { AIR, BLOCK, ENTITY, REFUSED }

    public enum Resolution {
        SERVER_PICK,

        AIMED_PICK,

        HINT_CONFIRMED,

        HINT_RECONSTRUCTED,

        HINT_STALE
    }

    public static ValidatedCastTarget refused(ResourceKey<Level> dimension, String reasonKey) {
        // Location and resolution are fixed placeholders here; only the kind, dimension and key
        // carry meaning.
        return new ValidatedCastTarget(Kind.REFUSED, null, null, Vec3.ZERO, dimension, false,
                Resolution.SERVER_PICK, reasonKey);
    }

    public boolean isRefused() {
        return kind == Kind.REFUSED;
    }

    @Nullable
    public HitResult hitResult() {
        return switch (kind) {
            case BLOCK -> block;
            // The entity hit is rebuilt from the stored location on each call.
            case ENTITY -> entity == null ? null : new EntityHitResult(entity, location);
            default -> null;
        };
    }

    @Nullable
    public Entity targetEntity() {
        return entity;
    }

    public String describe() {
        return switch (kind) {
            case BLOCK -> "BLOCK@" + (block == null ? "?"
                    : block.getBlockPos().toShortString() + "/" + block.getDirection()
                      + (block.getType() == HitResult.Type.MISS ? "(sensitive-air)" : ""))
                    + " via " + resolution;
            case ENTITY -> "ENTITY#" + (entity == null ? "?" : entity.getId() + ":" + entity.getType().getDescriptionId())
                    + " via " + resolution;
            case AIR -> "AIR via " + resolution;
            case REFUSED -> "REFUSED(" + refusalKey + ")";
        };
    }
}
