// Stand-in for Minecraft's NbtOps (1.21.1, Mojang names): lets codecs build and read NBT tags. Written from this
// mod's call sites; not Minecraft's code.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    /** A list of one kind of tag; a mixed list fails as it does in the NBT format. */
    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> fields) {
        CompoundTag tag = new CompoundTag();
        fields.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.getAsNumber())
                : DataResult.error("Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag ? DataResult.success(input.getAsString())
                : DataResult.error("Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            return DataResult.success(list.stream());
        }
        if (input instanceof IntArrayTag ints) {
            return DataResult.success(IntStream.of(ints.getAsIntArray()).mapToObj(IntTag::valueOf));
        }
        // Only lists and int arrays stream in this stub; Minecraft's NbtOps also streams byte and
        // long arrays.
        return DataResult.error("Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error("Not a map: " + input);
        }
        Map<String, Tag> fields = new LinkedHashMap<>();
        for (String key : compound.getAllKeys()) {
            fields.put(key, compound.get(key));
        }
        return DataResult.success(fields);
    }

    /** Rebuilds an NBT value in another format; whole numbers travel as ints, the rest has no form there. */
    static <T> DataResult<T> convertTo(DynamicOps<T> ops, Tag tag) {
        if (ops == INSTANCE) {
            @SuppressWarnings("unchecked")
            T same = (T) tag;
            return DataResult.success(same);
        }
        if (tag instanceof CompoundTag compound) {
            Map<String, T> fields = new LinkedHashMap<>();
            for (String key : compound.getAllKeys()) {
                DataResult<T> field = convertTo(ops, compound.get(key));
                if (field.error().isPresent()) {
                    return field;
                }
                fields.put(key, field.result().orElseThrow());
            }
            return DataResult.success(ops.createMap(fields));
        }
        if (tag instanceof ListTag list) {
            java.util.List<T> elements = new java.util.ArrayList<>();
            for (Tag element : list) {
                DataResult<T> converted = convertTo(ops, element);
                if (converted.error().isPresent()) {
                    return converted;
                }
                elements.add(converted.result().orElseThrow());
            }
            return DataResult.success(ops.createList(elements.stream()));
        }
        if (tag instanceof StringTag) {
            return DataResult.success(ops.createString(tag.getAsString()));
        }
        if (tag instanceof IntTag || tag instanceof ShortTag || tag instanceof ByteTag) {
            // Bytes and shorts come out as ints in this stub, while Minecraft's NbtOps hands them
            // over through createByte and createShort.
            return DataResult.success(ops.createInt(((NumericTag) tag).getAsInt()));
        }
        // Longs, floats, doubles and int arrays end here as errors in this stub, while Minecraft's
        // NbtOps converts every tag kind into the other format.
        return DataResult.error("No form for " + tag + " in " + ops);
    }

    /** Reads a value of another format as NBT: maps, lists, strings and numbers (ints when whole). */
    static <T> DataResult<Tag> convertFrom(DynamicOps<T> ops, T input) {
        if (ops == INSTANCE) {
            return DataResult.success((Tag) input);
        }
        DataResult<Map<String, T>> map = ops.getMap(input);
        if (map.result().isPresent()) {
            CompoundTag compound = new CompoundTag();
            for (Map.Entry<String, T> entry : map.result().get().entrySet()) {
                DataResult<Tag> field = convertFrom(ops, entry.getValue());
                if (field.error().isPresent()) {
                    return field;
                }
                compound.put(entry.getKey(), field.result().orElseThrow());
            }
            return DataResult.success(compound);
        }
        DataResult<String> string = ops.getStringValue(input);
        if (string.result().isPresent()) {
            return DataResult.success(StringTag.valueOf(string.result().get()));
        }
        DataResult<Number> number = ops.getNumberValue(input);
        if (number.result().isPresent()) {
            Number n = number.result().get();
            return DataResult.success(n.doubleValue() == n.intValue() ? IntTag.valueOf(n.intValue()) : DoubleTag.valueOf(n.doubleValue()));
        }
        DataResult<Stream<T>> stream = ops.getStream(input);
        if (stream.result().isPresent()) {
            ListTag list = new ListTag();
            for (T element : (Iterable<T>) stream.result().get()::iterator) {
                DataResult<Tag> converted = convertFrom(ops, element);
                if (converted.error().isPresent()) {
                    return converted;
                }
                list.add(converted.result().orElseThrow());
            }
            return DataResult.success(list);
        }
        return DataResult.error("Cannot read " + input + " as NBT");
    }
}
