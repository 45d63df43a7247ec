/*
 * Classifies the result of reading a scroll as a Kind, plus an optional spell id and level. Each
 * outcome that carries no spell has one shared constant with a null id and level 0. Only the two
 * factories attach an id and level, for SPELL and INVALID_LEVEL.
 */
package com.selradex.arsnspells.glyph.recipe;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record ScrollReading(Kind kind, @Nullable ResourceLocation spellId, int level) {

    public enum Kind {
        EMPTY, IRONS_ABSENT, NOT_A_SCROLL, BLANK,
        EXPORTED_ARS_SPELL, MULTIPLE_SPELLS, INVALID_LEVEL, MALFORMED,
        SPELL
    }

    public static final ScrollReading EMPTY = new ScrollReading(Kind.EMPTY, null, 0);
    public static final ScrollReading IRONS_ABSENT = new ScrollReading(Kind.IRONS_ABSENT, null, 0);
    public static final ScrollReading NOT_A_SCROLL = new ScrollReading(Kind.NOT_A_SCROLL, null, 0);
    public static final ScrollReading BLANK = new ScrollReading(Kind.BLANK, null, 0);
    public static final ScrollReading EXPORTED = new ScrollReading(Kind.EXPORTED_ARS_SPELL, null, 0);
    public static final ScrollReading MULTIPLE = new ScrollReading(Kind.MULTIPLE_SPELLS, null, 0);
    public static final ScrollReading MALFORMED = new ScrollReading(Kind.MALFORMED, null, 0);

    public static ScrollReading spell(ResourceLocation id, int level) {
        return new ScrollReading(Kind.SPELL, id, level);
    }

    /**
     * Keeps both the id and the rejected level so a caller can report them. Neither factory checks
     * its arguments.
     */
    public static ScrollReading invalidLevel(ResourceLocation id, int level) {
        return new ScrollReading(Kind.INVALID_LEVEL, id, level);
    }
}
