/*
 * Holds the client's claimed cast target: a kind, plus a block position and face for block hints
 * or an entity id for entity hints. The compact constructor keeps only the fields that match the
 * kind. write and read encode it as a kind byte followed by that kind's data, and agreesWith
 * compares it field by field with a target the server resolved itself.
 */
package com.selradex.arsnspells.spell.target;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

/**
 * The client's untrusted hint about what it was aiming at.
 * <p>
 * An absent hint is {@link #NONE}; a present one is only compared against a
 * server-side {@link ValidatedCastTarget} through {@link #agreesWith}.
 */
public record TargetHint(
        CastTargetKind kind,
        @Nullable BlockPos blockPos,
        @Nullable Direction face,
        int entityId
) {

    public static final TargetHint NONE = new TargetHint(CastTargetKind.AIR, null, null, -1);

    /**
     * A null kind becomes AIR, and fields that do not fit the kind are cleared, so equal hints
     * differ only in meaningful data; for example, an AIR hint built with entityId 7 stores -1.
     */
    public TargetHint {
        if (kind == null) {
            kind = CastTargetKind.AIR;
        }
        if (kind == CastTargetKind.BLOCK && (blockPos == null || face == null)) {
            throw new IllegalArgumentException("A block hint needs a position and a face");
        }
        if (kind != CastTargetKind.BLOCK) {
            blockPos = null;
            face = null;
        }
        if (kind != CastTargetKind.ENTITY) {
            entityId = -1;
        } else if (entityId < 0) {
            throw new IllegalArgumentException("An entity hint needs an entity id");
        }
    }

    public static TargetHint block(BlockPos pos, Direction face) {
        return new TargetHint(CastTargetKind.BLOCK, pos.m_7949_(), face, -1);
    }

    public static TargetHint entity(int entityId) {
        return new TargetHint(CastTargetKind.ENTITY, null, null, entityId);
    }

    public void write(FriendlyByteBuf buffer) {
        // The kind travels as its ordinal byte and is mapped back by CastTargetKind.fromWire, so
        // reordering the enum constants changes the wire format.
        buffer.writeByte(kind.ordinal());
        switch (kind) {
            case BLOCK -> {
                // The order is the packed position long, then the face byte; read consumes them in
                // the same order.
                buffer.writeLong(blockPos.m_121878_());
                buffer.writeByte(face.m_122411_());
            }
            case ENTITY -> buffer.m_130130_(entityId);
            default -> {
            }
        }
    }

    /** Reads a hint. Throws on an unknown face. */
    public static TargetHint read(FriendlyByteBuf buffer) {
        CastTargetKind kind = CastTargetKind.fromWire(buffer.readByte());
        return switch (kind) {
            case BLOCK -> {
                BlockPos pos = BlockPos.m_122022_(buffer.readLong());
                int face = buffer.readByte();
                // A face byte outside 0 to 5 is rejected before the Direction lookup.
                if (face < 0 || face >= Direction.values().length) {
                    throw new IllegalArgumentException("Unknown face " + face);
                }
                yield block(pos, Direction.m_122376_(face));
            }
            case ENTITY -> entity(buffer.m_130242_());
            // Any other kind, including AIR, carries no payload and reads back as NONE.
            default -> NONE;
        };
    }

    /**
     * Whether the hint describes {@code target}; a null target only agrees
     * with an air hint.
     */
    public boolean agreesWith(ValidatedCastTarget target) {
        if (target == null) {
            return kind == CastTargetKind.AIR;
        }
        if (kind != target.kind()) {
            return false;
        }
        return switch (kind) {
            // Only the position and face are compared; the hit location and the inside flag are
            // ignored.
            case BLOCK -> blockPos.equals(target.blockPos()) && face == target.face();
            case ENTITY -> entityId == target.entityId();
            default -> true;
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
}
