// Stand-in for Ars Nouveau's ANPlayerDataCap: a player's known glyphs in learning order, saved by their ids (an id
// that no glyph holds any more is dropped on reading). A stand-in written
// from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.capability;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.util.INBTSerializable;

public class ANPlayerDataCap implements IPlayerCap, INBTSerializable<CompoundTag> {
    private final Set<AbstractSpellPart> glyphs = new LinkedHashSet<>();

    @Override
    public Collection<AbstractSpellPart> getKnownGlyphs() {
        return Collections.unmodifiableSet(glyphs);
    }

    @Override
    public boolean knowsGlyph(AbstractSpellPart part) {
        return glyphs.contains(part);
    }

    @Override
    public boolean unlockGlyph(AbstractSpellPart part) {
        return glyphs.add(part);
    }

    /** Replaces the known glyphs with these, in this order. */
    public void setKnownGlyphs(Collection<AbstractSpellPart> known) {
        glyphs.clear();
        glyphs.addAll(known);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        ListTag ids = new ListTag();
        for (AbstractSpellPart part : glyphs) {
            ids.add(StringTag.valueOf(part.getRegistryName().toString()));
        }
        CompoundTag tag = new CompoundTag();
        tag.put("glyphs", ids);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        ListTag ids = tag.getList("glyphs", Tag.TAG_STRING);
        glyphs.clear();
        for (int i = 0; i < ids.size(); i++) {
            AbstractSpellPart part = GlyphRegistry.getSpellPart(ResourceLocation.tryParse(ids.getString(i)));
            if (part != null) {
                glyphs.add(part);
            }
        }
    }
}
