// Stand-in for DataFixerUpper's DynamicOps (com.mojang:datafixerupper, served by no registry): how codecs build
// and read one data format (numbers, strings, lists, maps with string keys). Written from this mod's call sites;
// a small working replacement, not Mojang's code.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T createInt(int value);

    T createString(String value);

    T createList(Stream<T> values);

    /**
     * Keys are strings here; in DataFixerUpper they are values of the format itself.
     */
    T createMap(Map<String, T> fields);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);
}
