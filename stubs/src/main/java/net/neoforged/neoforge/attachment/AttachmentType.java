// Stand-in for NeoForge's AttachmentType: a kind of data that a holder creates on its first read (from nothing or from
// the holder), written out as NBT, and either kept or dropped when a player is cloned after a death.
package net.neoforged.neoforge.attachment;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class AttachmentType<T> {
    private final Function<AttachmentHolder, T> defaultValue;
    final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.copyOnDeath = builder.copyOnDeath;
    }

    /** A type whose values write and read themselves as NBT. */
    public static <S extends Tag, T extends INBTSerializable<S>> Builder<T> serializable(Supplier<T> defaultValue) {
        return new Builder<>(holder -> defaultValue.get());
    }

    /** A type whose values write and read themselves as NBT, each made for the holder that first reads it. */
    public static <S extends Tag, T extends INBTSerializable<S>> Builder<T> serializable(Function<AttachmentHolder, T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    T create(AttachmentHolder holder) {
        return defaultValue.apply(holder);
    }

    /** A value for {@code holder} that reads back what {@code value} writes out. */
    @SuppressWarnings("unchecked")
    T copy(T value, AttachmentHolder holder, HolderLookup.Provider provider) {
        T copy = create(holder);
        ((INBTSerializable<Tag>) copy).deserializeNBT(provider, ((INBTSerializable<Tag>) value).serializeNBT(provider));
        return copy;
    }

    public static final class Builder<T> {
        private final Function<AttachmentHolder, T> defaultValue;
        private boolean copyOnDeath;

        private Builder(Function<AttachmentHolder, T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        /** The value is kept when a player respawns after a death. */
        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
