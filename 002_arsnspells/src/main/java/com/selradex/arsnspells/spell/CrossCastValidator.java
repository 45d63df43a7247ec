/*
 * Decides whether a carrier's chosen entry may be cast, returning either a pass or a refusal whose
 * translation key names the reason. The index is checked first. The entry's type then picks the
 * check: an Iron's entry must resolve to a registered spell while that mod is loaded, and an Ars
 * entry must decode to a non-empty spell. Any other type is refused.
 */
package com.selradex.arsnspells.spell;

import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.spell.irons.IronsSpellLookup;

import javax.annotation.Nullable;

/** Checks a carrier's stored entry before it is cast; the entry itself is never changed. */
public final class CrossCastValidator {
    private CrossCastValidator() {}

    /**
     * reasonKey is empty for OK; for a refusal it is a full translation key that is shown to the
     * player.
     */
    public record ValidationResult(boolean ok, String reasonKey) {
        static final ValidationResult OK = new ValidationResult(true, "");

        /**
         * For example, refused("index") gives the key ending in crosscast.invalid.index.
         */
        static ValidationResult refused(String reason) {
            return new ValidationResult(false, "message.ars_n_spells.crosscast.invalid." + reason);
        }
    }

    /**
     * @param entry the entry chosen on the carrier, null when there is none
     * @param index its index on the carrier
     * @param count how many entries the carrier holds
     */
    public static ValidationResult validate(@Nullable CrossModSpell entry, int index, int count) {
        // A null entry gets the same index refusal as an out-of-range index. With count 0, any
        // index of 0 or more fails index >= count, so an empty carrier always stops here.
        if (entry == null || index < 0 || index >= count) return ValidationResult.refused("index");
        if (CrossSpellType.IRONS_SPELLBOOKS.name().equals(entry.type())) {
            // An Iron's spell that is gone (or the mod itself) is refused, never cast as Iron's empty spell.
            return IronsCompat.isLoaded() && IronsSpellLookup.lookupExact(entry.spellId()) != null
                    ? ValidationResult.OK : ValidationResult.refused("iron_unresolved");
        }
        if (CrossSpellType.ARS_NOUVEAU.name().equals(entry.type())) {
            return entry.arsSpellTag().isPresent()
                    && !CrossCastingHandler.decodeArsSpell(entry.arsSpellTag().get()).isEmpty()
                    ? ValidationResult.OK : ValidationResult.refused("ars_unreadable");
        }
        return ValidationResult.refused("type");
    }
}
