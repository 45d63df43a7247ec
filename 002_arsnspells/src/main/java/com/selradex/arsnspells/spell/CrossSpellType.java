package com.selradex.arsnspells.spell;

/** The mod a cross-mod spell entry belongs to; its name is what an entry stores. */
public enum CrossSpellType {
    ARS_NOUVEAU,
    IRONS_SPELLBOOKS
}
