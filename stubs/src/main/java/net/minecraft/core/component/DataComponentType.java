// Stand-in for Minecraft's DataComponentType (1.21.1, Mojang names): the key of one kind of item data, with the
// codecs that save it and send it. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public interface DataComponentType<T> {
    Codec<T> codec();

    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default boolean isTransient() {
        return codec() == null;
    }

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> persistentCodec) {
            this.codec = persistentCodec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> networkCodec) {
            this.streamCodec = networkCodec;
            return this;
        }

        public DataComponentType<T> build() {
            Codec<T> savedWith = codec;
            // A type built without a network codec keeps null here. Minecraft derives the stream
            // codec from the persistent codec, and build fails when neither codec is given.
            StreamCodec<? super RegistryFriendlyByteBuf, T> sentWith = streamCodec;
            return new DataComponentType<>() {
                @Override
                public Codec<T> codec() {
                    return savedWith;
                }

                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
                    return sentWith;
                }

                @Override
                public String toString() {
                    ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
                    return id == null ? "DataComponentType[unregistered]" : id.toString();
                }
            };
        }
    }
}
