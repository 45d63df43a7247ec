// Stand-in for Ars Nouveau's ManaData: what an entity's Ars mana keeps, and saves: its current mana, its maximum,
// its glyph bonus (the glyphs counted towards the maximum) and its book tier. A stand-in written from this mod's call sites; not Ars
// Nouveau's code.
package com.hollingsworth.arsnouveau.common.capability;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public class ManaData implements INBTSerializable<CompoundTag> {
    private double mana;
    /** What a player starts with before gear, glyphs or tiers add to it. */
    private int maxMana = 100;
    private int glyphBonus;
    private int bookTier;

    public double getMana() {
        return mana;
    }

    public void setMana(double mana) {
        this.mana = mana;
    }

    public int getMaxMana() {
        return maxMana;
    }

    public void setMaxMana(int maxMana) {
        this.maxMana = maxMana;
    }

    public int getGlyphBonus() {
        return glyphBonus;
    }

    public void setGlyphBonus(int glyphBonus) {
        this.glyphBonus = glyphBonus;
    }

    public int getBookTier() {
        return bookTier;
    }

    public void setBookTier(int bookTier) {
        this.bookTier = bookTier;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.put("mana", DoubleTag.valueOf(mana));
        tag.putInt("maxMana", maxMana);
        tag.putInt("glyphBonus", glyphBonus);
        tag.putInt("bookTier", bookTier);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        mana = tag.getDouble("mana");
        maxMana = tag.getInt("maxMana");
        glyphBonus = tag.getInt("glyphBonus");
        bookTier = tag.getInt("bookTier");
    }
}
