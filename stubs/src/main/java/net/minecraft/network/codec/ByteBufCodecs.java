// Stand-in for Minecraft's ByteBufCodecs (1.21.1, Mojang names): the basic buffer codecs, over the served netty
// ByteBuf. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.function.IntFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeVarInt(v),
            buf -> new FriendlyByteBuf(buf).readVarInt());
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeVarLong(v),
            buf -> new FriendlyByteBuf(buf).readVarLong());
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.DEFAULT_MAX_STRING_LENGTH);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeByteArray(v),
            buf -> new FriendlyByteBuf(buf).readByteArray());
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeNbt(v),
            buf -> {
                CompoundTag tag = new FriendlyByteBuf(buf).readNbt();
                if (tag == null) {
                    // This stub throws IllegalStateException here, where Minecraft throws netty's
                    // DecoderException for a missing compound.
                    throw new IllegalStateException("Expected non-null compound tag");
                }
                return tag;
            });

    /** Sends a codec's value as the NBT it saves to. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return StreamCodec.of((buf, value) -> {
            DataResult<Tag> encoded = codec.encodeStart(NbtOps.INSTANCE, value);
            // Encode and decode failures raise IllegalStateException here, where Minecraft raises
            // netty's EncoderException and DecoderException.
            Tag tag = encoded.result().orElseThrow(() -> new IllegalStateException("Failed to encode: "
                    + encoded.error().orElse("") + " " + value));
            try {
                NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buf));
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Failed to write NBT", e);
            }
        }, buf -> {
            Tag tag;
            try {
                // This stub reads without a size limit; Minecraft's fromCodec limits its
                // NbtAccounter to 2097152.
                tag = NbtIo.readAnyTag(new ByteBufInputStream(buf), NbtAccounter.unlimitedHeap());
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Failed to read NBT", e);
            }
            DataResult<T> decoded = codec.parse(NbtOps.INSTANCE, tag);
            return decoded.result().orElseThrow(() -> new IllegalStateException("Failed to decode: "
                    + decoded.error().orElse("") + " " + tag));
        });
    }

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeUtf(v, maxLength),
                buf -> new FriendlyByteBuf(buf).readUtf(maxLength));
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> element) {
        return StreamCodec.of((buf, values) -> {
            new FriendlyByteBuf(buf).writeVarInt(values.size());
            for (V value : values) {
                element.encode(buf, value);
            }
        }, buf -> {
            int size = new FriendlyByteBuf(buf).readVarInt();
            // The count read is passed straight to the factory as the capacity; Minecraft caps
            // that starting capacity at 65536.
            C values = factory.apply(size);
            for (int i = 0; i < size; i++) {
                values.add(element.decode(buf));
            }
            return values;
        });
    }

    static <B extends ByteBuf, V> StreamCodec<B, List<V>> list(StreamCodec<? super B, V> element) {
        return collection(java.util.ArrayList::new, element);
    }
}
