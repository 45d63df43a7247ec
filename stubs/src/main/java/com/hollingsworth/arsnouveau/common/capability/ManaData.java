// Stand-in for Ars Nouveau's ManaData: what an entity's Ars mana keeps: its current mana, its maximum and its
// glyph bonus (the glyphs counted towards the maximum). A stand-in written from this mod's call sites; not Ars
// Nouveau's code.
package com.hollingsworth.arsnouveau.common.capability;

public class ManaData {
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
}
