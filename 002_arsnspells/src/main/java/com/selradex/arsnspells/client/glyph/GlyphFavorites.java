/*
 * Keeps the favourite spell ids in a sorted in-memory set, loaded once from a JSON file, and
 * rewrites the whole file on each toggle. The browser reads the set through ids(). toggle changes
 * the set first, writes it, and reverts the set if the write fails, so memory and file agree after
 * every call.
 */
package com.selradex.arsnspells.client.glyph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The glyph browser's favourite spells, kept as {@code {"favorites": [spell ids]}} in one file.
 * The file is read once, when this is created, and written only by toggle().
 */
final class GlyphFavorites {
    private final Path file;
    /** Sorted, so the file lists the ids in a stable order. */
    private final Set<String> ids = new TreeSet<>();

    GlyphFavorites(Path file) {
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing favorites array or a non-string entry throws inside the try, possibly
            // after earlier ids were already added; the catch clears them, so a half-read file
            // yields no favourites rather than some of them.
            for (JsonElement id : root.getAsJsonArray("favorites")) ids.add(id.getAsString());
        } catch (IOException | RuntimeException unreadable) {
            // An unreadable or malformed file starts with no favourites; it is only replaced when
            // the player next toggles one.
            ids.clear();
        }
    }

    /** The favourite spell ids, read-only. */
    Set<String> ids() { return Collections.unmodifiableSet(ids); }

    /**
     * Adds the spell if absent, removes it otherwise, and saves. Returns null once saved, or the
     * browser key of the failure, in which case the change is undone.
     */
    String toggle(String spellId) {
        boolean added = ids.add(spellId);
        // Set.add returns false when the id is already present, and that is the case that removes
        // it; either way the file is rebuilt from the whole set.
        if (!added) ids.remove(spellId);
        JsonArray list = new JsonArray();
        ids.forEach(list::add);
        JsonObject root = new JsonObject();
        root.add("favorites", list);
        try {
            // The parent folder is created on the first save, so a profile without that folder can
            // still save.
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
            return null;
        } catch (IOException failure) {
            // Reverses exactly the change made above, so a failed save leaves the set as it was
            // before the call.
            if (added) ids.remove(spellId); else ids.add(spellId);
            return "favorite_not_saved";
        }
    }
}
