/*
 * Names the two mods that an entry's type string can match.
 */
package com.selradex.arsnspells.spell;

/** Which mod a cross-mod spell entry belongs to; its name is stored in {@link CrossModSpell#type()}. */
public enum CrossSpellType {
    ARS_NOUVEAU,
    IRONS_SPELLBOOKS
}
