package com.selradex.arsnspells.glyph.catalog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Strict JSON reading for the imported-glyph catalog.
 *
 * <p>This is deliberately not Gson databinding: it walks the parsed tree and checks every
 * field's presence, type, range and size, naming the offending field in the error.
 * Unknown fields are rejected rather than ignored, so a misspelled field fails loudly
 * instead of being silently dropped.
 */
public final class CatalogJson {
    private static final Gson GSON = new Gson();

    private CatalogJson() {}

    /**
     * Parses a document that must be exactly one JSON value. Trailing data after the
     * value is rejected, so a catalog with stray text after its closing brace fails whole
     * instead of applying a partial read.
     */
    public static JsonObject parseObject(String text) {
        JsonElement root;
        // A strict reader refuses what lenient Gson parsing would accept, such as comments,
        // unquoted names and single-quoted strings, so a catalog is either standard JSON or
        // refused.
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setLenient(false);
            root = GSON.getAdapter(JsonElement.class).read(reader);
            // After one full value, anything but end of document is stray text. Checking here
            // makes the whole catalog fail instead of applying the first value only.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("trailing data after the JSON document");
            }
        } catch (IOException | RuntimeException malformed) {
            throw new IllegalArgumentException("not valid JSON: " + malformed.getMessage());
        }
        // A top-level list, number, string or JSON null is refused here. Only an object can hold
        // catalog fields.
        if (root == null || !root.isJsonObject()) {
            throw new IllegalArgumentException("the document is not a JSON object");
        }
        return root.getAsJsonObject();
    }

    /** Rejects any field outside the explicitly supported set for this object. */
    public static void onlyFields(JsonObject object, Set<String> allowed, String where) {
        for (String field : object.keySet()) {
            if (!allowed.contains(field)) {
                throw new IllegalArgumentException(where + "unknown field '" + field + "'");
            }
        }
    }

    public static JsonObject object(JsonObject parent, String field, String where) {
        JsonElement value = parent.get(field);
        if (value == null) {
            throw missing(where, field);
        }
        if (!value.isJsonObject()) {
            throw wrong(where, field, "an object", value);
        }
        return value.getAsJsonObject();
    }

    /** A present list, or {@code null} when the field is absent. If present it must respect the bound. */
    @Nullable
    public static JsonArray optionalArray(JsonObject parent, String field, String where, int maxSize) {
        JsonElement value = parent.get(field);
        if (value == null) {
            return null;
        }
        if (!value.isJsonArray()) {
            throw wrong(where, field, "a list", value);
        }
        JsonArray array = value.getAsJsonArray();
        if (array.size() > maxSize) {
            throw new IllegalArgumentException(where + "'" + field + "' lists " + array.size()
                    + " entries (at most " + maxSize + ")");
        }
        return array;
    }

    public static JsonArray array(JsonObject parent, String field, String where, int maxSize) {
        JsonArray array = optionalArray(parent, field, where, maxSize);
        if (array == null) {
            throw missing(where, field);
        }
        return array;
    }

    public static String string(JsonObject parent, String field, String where, int maxLength) {
        String value = optionalString(parent, field, where, maxLength);
        if (value == null) {
            throw missing(where, field);
        }
        return value;
    }

    /** A present string, or {@code null} when the field is absent. If present it must be valid. */
    @Nullable
    public static String optionalString(JsonObject parent, String field, String where, int maxLength) {
        JsonElement value = parent.get(field);
        return value == null ? null : stringValue(value, where + "'" + field + "'", maxLength);
    }

    /** Validates one string element (used for list items, where {@code what} names the list). */
    public static String stringValue(JsonElement value, String what, int maxLength) {
        // Numbers and booleans are not turned into text. A JSON null fails here too, so an
        // optional string written as null is refused rather than treated as absent.
        if (!(value instanceof JsonPrimitive primitive) || !primitive.isString()) {
            throw new IllegalArgumentException(what + " must be a string (found " + describe(value) + ")");
        }
        String text = primitive.getAsString();
        // Length counts UTF-16 chars. An empty string is refused even when the field is optional.
        if (text.isEmpty() || text.length() > maxLength) {
            throw new IllegalArgumentException(what + " must be 1-" + maxLength + " characters long");
        }
        return text;
    }

    public static ResourceLocation id(JsonObject parent, String field, String where) {
        // Ids are capped at 256 characters before they are parsed.
        return idValue(string(parent, field, where, 256), where + "'" + field + "'");
    }

    /** Parses a namespaced id. */
    public static ResourceLocation idValue(String text, String what) {
        // A namespaced id needs a namespace; ResourceLocation also accepts a bare path (as a `minecraft:`
        // reference) or a lone `:path`, neither of which is a cross-mod id a catalog should name.
        ResourceLocation id = text.indexOf(':') > 0 ? ResourceLocation.tryParse(text) : null;
        // Text with no namespace before the first ':' gives null without being parsed; a null from
        // the parse is refused the same way.
        if (id == null) {
            throw new IllegalArgumentException(what + " must be a namespaced id such as addon:spell (found \""
                    + text + "\")");
        }
        return id;
    }

    public static boolean bool(JsonObject parent, String field, String where, boolean fallback) {
        // Only a missing field takes the fallback. An explicit null is refused.
        JsonElement value = parent.get(field);
        if (value == null) {
            return fallback;
        }
        if (!(value instanceof JsonPrimitive primitive) || !primitive.isBoolean()) {
            throw wrong(where, field, "true or false", value);
        }
        return primitive.getAsBoolean();
    }

    public static int integer(JsonObject parent, String field, String where, int min, int max) {
        JsonElement value = parent.get(field);
        if (value == null) {
            throw missing(where, field);
        }
        return integerValue(value, where + "'" + field + "'", min, max);
    }

    public static int integer(JsonObject parent, String field, String where, int min, int max, int fallback) {
        JsonElement value = parent.get(field);
        // The fallback applies only when the field is missing; a present value must still be in
        // range.
        return value == null ? fallback : integerValue(value, where + "'" + field + "'", min, max);
    }

    /** Validates one numeric element (used for list items, where {@code what} names the list). */
    public static int integerValue(JsonElement value, String what, int min, int max) {
        if (!(value instanceof JsonPrimitive primitive) || !primitive.isNumber()) {
            throw new IllegalArgumentException(what + " must be a whole number from "
                    + min + " to " + max + " (found " + describe(value) + ")");
        }
        BigDecimal number;
        try {
            // The number's own text is parsed exactly, not through double, so 1e2 reads as 100 and
            // 3.0 as 3 without rounding.
            number = new BigDecimal(primitive.getAsString());
        } catch (NumberFormatException notANumber) {
            throw new IllegalArgumentException(what + " must be a whole number from "
                    + min + " to " + max + " (found " + primitive + ")");
        }
        // Whole means no fractional digits after trailing zeros are stripped: 2.50 becomes 2.5 and
        // is refused, 2.0 becomes 2 and passes. Zero in any written form counts as whole.
        if (number.signum() != 0 && number.stripTrailingZeros().scale() > 0) {
            throw new IllegalArgumentException(what + " must be a whole number from "
                    + min + " to " + max + " (found " + primitive + ")");
        }
        // The range is checked on the exact value first, so 1e20 fails with the range message.
        // intValueExact below then cannot throw, since the value is whole and within int bounds.
        if (number.compareTo(BigDecimal.valueOf(min)) < 0 || number.compareTo(BigDecimal.valueOf(max)) > 0) {
            throw new IllegalArgumentException(what + " must be a whole number from "
                    + min + " to " + max + " (found " + primitive + ")");
        }
        return number.intValueExact();
    }

    private static IllegalArgumentException missing(String where, String field) {
        return new IllegalArgumentException(where + "missing required field '" + field + "'");
    }

    private static IllegalArgumentException wrong(String where, String field, String expected, JsonElement found) {
        return new IllegalArgumentException(where + "'" + field + "' must be " + expected
                + " (found " + describe(found) + ")");
    }

    /** A short name for what is actually there, so an error says "4" was found rather than "found something". */
    private static String describe(JsonElement value) {
        // Null is handled because describe is also given whatever list item was found.
        if (value == null || value.isJsonNull()) {
            return "null";
        }
        if (value.isJsonObject()) {
            return "an object";
        }
        if (value.isJsonArray()) {
            return "a list";
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isString()) {
            return "the string \"" + abbreviate(primitive.getAsString()) + "\"";
        }
        // Numbers and booleans print as their JSON literal, such as 4 or true.
        return primitive.toString();
    }

    private static String abbreviate(String text) {
        // A 100-character string shows as its first 37 characters plus "...", 40 in all.
        return text.length() <= 40 ? text : text.substring(0, 37) + "...";
    }
}
