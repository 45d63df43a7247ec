/*
 * A strict reader for one object in a mapping file. Static entry points check that a value is an
 * object, then instance methods read typed values by key. Each child object or value adds its key
 * to a dotted path that goes into every error. CatalogJson does the number and id checks, and its
 * IllegalArgumentException is rethrown as Invalid with the same message, so callers only catch
 * Invalid.
 */
package com.selradex.arsnspells.glyph.behavior;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.selradex.arsnspells.glyph.catalog.CatalogJson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One JSON object of an ans_iron_glyphs file, read strictly: only the allowed
 * keys, exact types and ranges. Every violation throws {@link Invalid} naming
 * the dotted path of the offending value, so one message locates it in the file.
 */
final class MappingJson {

    /** A mapping file that breaks the schema; the message names where. */
    static final class Invalid extends RuntimeException {
        /**
         * The message already holds the dotted path, so callers can report it as it stands.
         */
        Invalid(String message) {
            super(message);
        }
    }

    private final JsonObject raw;
    /**
     * Dotted path of this object within the file. An empty path means the root.
     */
    private final String path;

    private MappingJson(JsonObject raw, String path) {
        this.raw = raw;
        this.path = path;
    }

    /** An object that may hold only {@code allowedKeys}. */
    static MappingJson object(@Nullable JsonElement element, String where, Set<String> allowedKeys) {
        MappingJson json = anyKeys(element, where);
        // Every key must be in the allowed set. The first stray key ends the read.
        for (String key : json.raw.keySet()) {
            if (!allowedKeys.contains(key)) {
                // The allowed keys are sorted so the message lists them in a fixed order.
                throw new Invalid(json.where(key) + ": unknown key (allowed: " + new TreeSet<>(allowedKeys) + ")");
            }
        }
        return json;
    }

    /** An object whose keys are checked by the caller (such as level numbers). */
    static MappingJson anyKeys(@Nullable JsonElement element, String where) {
        // A missing value (null) and a non-object both give the same error.
        if (element == null || !element.isJsonObject()) {
            throw new Invalid(where + ": must be an object");
        }
        return new MappingJson(element.getAsJsonObject(), where);
    }

    /** A whole number in range; 2.0 passes, 2.5, strings and null do not. */
    static int whole(@Nullable JsonElement element, String where, int min, int max) {
        try {
            // Adds a colon after the path so CatalogJson's message starts with it.
            return CatalogJson.integerValue(element, where + ":", min, max);
        } catch (IllegalArgumentException wrong) {
            throw new Invalid(wrong.getMessage());
        }
    }

    /** The string under {@code key}, or {@code fallback} when the key is absent. */
    static String optionalString(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        if (value == null) {
            return fallback;
        }
        // This error names the bare key, not a dotted path.
        if (!(value instanceof JsonPrimitive primitive) || !primitive.isString()) {
            throw new Invalid(key + ": must be a string");
        }
        return primitive.getAsString();
    }

    /** A level or tier key: plain decimal digits without a leading zero, in range. */
    static int levelKey(String key, String where, int min, int max) {
        // At most two digits, with no sign and no leading zero. "07", "+3" and "100" all fail,
        // while "12" passes if 12 lies in min..max. The length limit also keeps parseInt from
        // overflowing.
        if (key.isEmpty() || key.length() > 2 || !key.chars().allMatch(Character::isDigit)
                || key.charAt(0) == '0' || Integer.parseInt(key) < min || Integer.parseInt(key) > max) {
            throw new Invalid(where + ": key must be a whole number from " + min + " to " + max);
        }
        return Integer.parseInt(key);
    }

    MappingJson child(String key, Set<String> allowedKeys) {
        // The child's path is this object's path plus the key. For example, "levels" and "3" give
        // "levels.3".
        return object(raw.get(key), where(key), allowedKeys);
    }

    JsonObject raw() {
        return raw;
    }

    String path() {
        return path;
    }

    /** The dotted path of a key of this object. */
    String where(String key) {
        // At the root, with an empty path, the key stands alone. For example, "tier" stays "tier".
        return path.isEmpty() ? key : path + "." + key;
    }

    boolean has(String key) {
        return raw.has(key);
    }

    ResourceLocation id(String key) {
        return idValue(raw.get(key), where(key));
    }

    Collection<ResourceLocation> ids(String key) {
        JsonElement value = raw.get(key);
        // A missing key and a non-array both fail. An empty array passes and gives an empty list.
        if (value == null || !value.isJsonArray()) {
            throw new Invalid(where(key) + ": must be a list of ids");
        }
        List<ResourceLocation> ids = new ArrayList<>();
        for (int i = 0; i < value.getAsJsonArray().size(); i++) {
            // Each element's path carries its index, such as "press[2]", so a bad id points to its
            // place in the list.
            ids.add(idValue(value.getAsJsonArray().get(i), where(key) + "[" + i + "]"));
        }
        return ids;
    }

    boolean bool(String key) {
        // A missing key gives null, which is no JsonPrimitive, so it fails here too.
        if (!(raw.get(key) instanceof JsonPrimitive primitive) || !primitive.isBoolean()) {
            throw new Invalid(where(key) + ": must be true or false");
        }
        return primitive.getAsBoolean();
    }

    int whole(String key, int min, int max) {
        return whole(raw.get(key), where(key), min, max);
    }

    private static ResourceLocation idValue(@Nullable JsonElement value, String where) {
        try {
            // The value must be a string of at most 256 characters, and is then parsed as a
            // resource location.
            return CatalogJson.idValue(CatalogJson.stringValue(value, where + ":", 256), where + ":");
        } catch (IllegalArgumentException wrong) {
            throw new Invalid(wrong.getMessage());
        }
    }
}
