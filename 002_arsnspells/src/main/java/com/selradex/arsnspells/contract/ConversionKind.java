package com.selradex.arsnspells.contract;

/** The ways mana is converted between Ars Nouveau and Iron's Spellbooks. */
public enum ConversionKind {

    /**
     * Only two kinds exist; a switch over this enum has to cover both.
     */
    FLAT_LEGACY,

    EQUAL_PERCENT
}
