/*
 * Records one glyph press job and round-trips it through NBT. save writes every component under a
 * fixed key. load rebuilds a job from such a tag, or returns null when the tag cannot form a
 * usable job.
 */
package com.selradex.arsnspells.block;

import com.selradex.arsnspells.glyph.ImportedGlyphKey;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record GlyphPressJob(UUID operation, UUID owner, ImportedGlyphKey key,
                     int tier, int gems, int source, int ticks,
                     String catalyst, String fingerprint, String digest) {
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("operation", operation); tag.putUUID("owner", owner);
        // The key is stored flattened as its spell id string and base level, and load reassembles
        // it from these two entries.
        tag.putString("spell", key.ironSpellId().toString()); tag.putInt("level", key.baseLevel());
        tag.putInt("tier", tier); tag.putInt("gems", gems); tag.putInt("source", source);
        tag.putInt("ticks", ticks); tag.putString("catalyst", catalyst);
        tag.putString("fingerprint", fingerprint); tag.putString("digest", digest);
        return tag;
    }

    @Nullable
    static GlyphPressJob load(CompoundTag tag) {
        try {
            if (!tag.hasUUID("operation") || !tag.hasUUID("owner")) return null;
            var spell = ResourceLocation.tryParse(tag.getString("spell"));
            int level = tag.getInt("level");
            // An unparseable id or a level outside 1 to 99 rejects the whole job.
            if (spell == null || level < 1 || level > 99) return null;
            int gems = tag.getInt("gems");
            int source = tag.getInt("source");
            int ticks = tag.getInt("ticks");
            // getInt reads a missing key as 0, so a tag without ticks gets 0 and is rejected.
            // Tier, catalyst, fingerprint and digest are taken as read, with no range checks.
            if (gems < 0 || source < 0 || ticks < 1) return null;
            return new GlyphPressJob(tag.getUUID("operation"), tag.getUUID("owner"),
                    new ImportedGlyphKey(spell, level), tag.getInt("tier"), gems, source, ticks,
                    tag.getString("catalyst"), tag.getString("fingerprint"), tag.getString("digest"));
        } catch (RuntimeException invalid) { return null; }
    }
}
