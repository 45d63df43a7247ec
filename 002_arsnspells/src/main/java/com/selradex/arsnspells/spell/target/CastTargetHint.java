/*
 * Carries a client's claim about what a cast aimed at: a look rotation, an optional dimension, and
 * either a block face, an entity id or nothing. It also writes that claim to a packet buffer and
 * reads it back. The compact constructor downgrades any incomplete or out-of-range claim to NONE
 * and clears its target fields. Because read feeds decoded values back through that constructor,
 * every instance has the fields its kind needs, even one decoded from a malformed buffer. Yaw and
 * pitch are kept even for NONE, so an aim-only hint can still steer the server's trace.
 */
package com.selradex.arsnspells.spell.target;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record CastTargetHint(
        Kind kind,
        float yaw,
        float pitch,
        @Nullable ResourceLocation dimension,
        @Nullable BlockPos blockPos,
        @Nullable Direction face,
        @Nullable Vec3 location,
        int entityId
) {
    /**
     * NaN rotation makes hasAim false, so this hint carries neither aim nor a target.
     */
    public static final CastTargetHint ABSENT = new CastTargetHint(Kind.NONE, Float.NaN, Float.NaN, null, null, null, null, -1);

    public CastTargetHint {
        kind = kind == null ? Kind.NONE : kind;
        // A BLOCK claim needs a position, a face and a finite, in-range hit point; otherwise it
        // falls back to NONE, which write relies on so it never serializes null target fields.
        if (kind == Kind.BLOCK && (blockPos == null || face == null || !finite(location))) {
            kind = Kind.NONE;
        }
        if (kind == Kind.ENTITY && (entityId < 0 || !finite(location))) {
            kind = Kind.NONE;
        }
        if (kind == Kind.NONE) {
            // Whichever check downgraded the hint, a NONE hint never keeps leftover target data.
            blockPos = null; face = null; location = null; entityId = -1;
        }
    }

    public static CastTargetHint aimOnly(float yaw, float pitch, @Nullable ResourceLocation dimension) {
        return new CastTargetHint(Kind.NONE, yaw, pitch, dimension, null, null, null, -1);
    }

    public static CastTargetHint block(float yaw, float pitch, ResourceLocation dimension,
                                       BlockPos pos, Direction face, Vec3 location) {
        return new CastTargetHint(Kind.BLOCK, yaw, pitch, dimension, pos, face, location, -1);
    }

    public static CastTargetHint entity(float yaw, float pitch, ResourceLocation dimension,
                                         int entityId, Vec3 location) {
        return new CastTargetHint(Kind.ENTITY, yaw, pitch, dimension, null, null, location, entityId);
    }

    public boolean hasAim() {
        // Pitch outside -90..90 counts as no aim; for example, pitch 95 returns false even though
        // both values are finite. Yaw has no range check because wrappedYaw folds it, so 370
        // becomes 10.
        return Float.isFinite(yaw) && Float.isFinite(pitch) && pitch >= -90f && pitch <= 90f;
    }

    public float wrappedYaw() {
        return Mth.wrapDegrees(yaw);
    }

    public enum Kind { NONE, BLOCK, ENTITY }

    /**
     * Hit points with any component at or beyond 3.0e7 in magnitude are treated as invalid.
     */
    private static final double MAX_COORDINATE = 3.0e7D;

    private static boolean finite(@Nullable Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z)
                && Math.abs(v.x) < MAX_COORDINATE && Math.abs(v.y) < MAX_COORDINATE && Math.abs(v.z) < MAX_COORDINATE;
    }

    public void write(FriendlyByteBuf buf) {
        // Field order here must mirror read exactly: kind ordinal, rotation, optional dimension,
        // then the kind-specific payload.
        buf.writeByte(kind.ordinal());
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
        buf.writeBoolean(dimension != null);
        if (dimension != null) buf.writeResourceLocation(dimension);
        switch (kind) {
            case BLOCK -> {
                buf.writeBlockPos(blockPos);
                buf.writeByte(face.get3DDataValue());
                writeVec(buf, location);
            }
            case ENTITY -> {
                buf.writeVarInt(entityId);
                writeVec(buf, location);
            }
            default -> {}
        }
    }

    public static CastTargetHint read(FriendlyByteBuf buf) {
        int ordinal = buf.readByte();
        // An out-of-range ordinal decodes as NONE rather than throwing.
        Kind kind = ordinal >= 0 && ordinal < Kind.values().length ? Kind.values()[ordinal] : Kind.NONE;
        float yaw = buf.readFloat();
        float pitch = buf.readFloat();
        ResourceLocation dim = buf.readBoolean() ? buf.readResourceLocation() : null;
        return switch (kind) {
            case BLOCK -> {
                BlockPos pos = buf.readBlockPos();
                Direction face = Direction.from3DDataValue(buf.readByte());
                // Decoded values go through the compact constructor, so a non-finite or
                // out-of-range location still downgrades the result to NONE.
                yield new CastTargetHint(Kind.BLOCK, yaw, pitch, dim, pos, face, readVec(buf), -1);
            }
            case ENTITY -> {
                int id = buf.readVarInt();
                yield new CastTargetHint(Kind.ENTITY, yaw, pitch, dim, null, null, readVec(buf), id);
            }
            default -> new CastTargetHint(Kind.NONE, yaw, pitch, dim, null, null, null, -1);
        };
    }

    private static void writeVec(FriendlyByteBuf buf, Vec3 v) {
        // Writes three doubles in x, y, z order, matching readVec.
        buf.writeDouble(v.x); buf.writeDouble(v.y); buf.writeDouble(v.z);
    }

    private static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }
}
