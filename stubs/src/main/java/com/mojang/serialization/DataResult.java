// Stand-in for DataFixerUpper's DataResult (com.mojang:datafixerupper, served by no registry): a codec's value,
// or the message of why there is none. Written from this mod's call sites; a small working replacement, not
// Mojang's code.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

public final class DataResult<R> {
    private final R value;
    private final String message;

    private DataResult(R value, String message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * An error here never carries a partial result, unlike DataFixerUpper's DataResult, whose
     * errors may hold one that map and flatMap carry along.
     */
    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    /** The value, empty when this is an error. */
    public Optional<R> result() {
        return message == null ? Optional.of(value) : Optional.empty();
    }

    /** Why there is no value, empty on success. */
    public Optional<String> error() {
        return Optional.ofNullable(message);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return message == null ? success(function.apply(value)) : error(message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        return message == null ? function.apply(value) : error(message);
    }
}
