/*
 * Decides, without changing anything, whether a scroll can be pressed and why not, from the
 * press's slot readings, the imported-glyph catalog and a behaviour snapshot. plan runs its checks
 * in order: press enabled, the scroll's kind, the catalog entry, whether the entry is supported,
 * the level's range, the variant's dormancy, learning, plate, catalyst, source capacity and output
 * room. The first failing check's Reason is returned. The Plan carries the catalog entry once one
 * is found, and the key and behaviour once the level is resolved, so callers get more detail from
 * later refusals.
 */
package com.selradex.arsnspells.glyph.recipe;

import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.behavior.Dormancy;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;

import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * What the Glyph Press does with a scroll, decided before anything is consumed.
 *
 * <p>The checks run in a fixed order, and the first one that fails names the refusal.</p>
 */
public final class GlyphPressPlan {

    /**
     * The constants' order is meaningful because byOrdinal turns a stored int back into a Reason,
     * so reordering or inserting constants changes what earlier ordinals decode to.
     */
    public enum Reason {
        OK,
        INSERT_SCROLL,
        IRONS_ABSENT,
        NOT_A_SCROLL,
        BLANK_SCROLL,
        EXPORTED_ARS_SPELL,
        MULTIPLE_SPELLS,
        MALFORMED_SCROLL,
        INVALID_LEVEL,
        NO_ADAPTER,
        UNSUPPORTED_SPELL,
        LEVEL_NOT_CATALOGUED,
        PRESS_DISABLED,
        GLYPHS_DISABLED,
        SPELL_DISABLED,
        DISABLED_BY_PACK,
        LEVEL_ABOVE_SERVER_MAX,
        NOT_SYNCED,
        /** This player has never been taught the spell. */
        NOT_LEARNED,
        INSERT_PLATE,
        NEEDS_CATALYST,
        SOURCE_OVER_CAPACITY,
        OUTPUT_FULL,
        BUSY;

        public String translationKey() {
            // For example, LEVEL_ABOVE_SERVER_MAX yields
            // "ars_n_spells.glyph_press.reason.level_above_server_max".
            return "ars_n_spells.glyph_press.reason." + name().toLowerCase(Locale.ROOT);
        }

        /** The reason with this ordinal, or {@link #INSERT_SCROLL} when no reason has it. */
        public static Reason byOrdinal(int ordinal) {
            Reason[] all = Reason.values();
            // An ordinal such as -1, or one equal to the number of constants, falls back to
            // INSERT_SCROLL, the empty-slot reason.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : INSERT_SCROLL;
        }
    }

    /**
     * outputItem is null when the output slot is empty. catalystInTag is given the catalyst tag id
     * string from the variant's behaviour and reports whether the catalyst slot's item belongs to
     * it.
     */
    public record Inputs(ScrollReading scroll,
                         boolean plate,
                         int catalystCount,
                         Predicate<String> catalystInTag,
                         @Nullable ResourceLocation outputItem,
                         int outputCount,
                         int outputMax,
                         // Whether the player has been taught the spell this scroll would yield;
                         // null when nobody was asked, which is not a refusal.
                         @Nullable Boolean learned,
                         int sourceCapacity) {

        /**
         * Restates the record's generated accessor only so that the nullable annotation appears on
         * it. The same holds for the other accessors declared in these records.
         */
        @Nullable
        public ResourceLocation outputItem() {
            return outputItem;
        }

        @Nullable
        public Boolean learned() {
            return learned;
        }
    }

    public record Plan(Reason reason, @Nullable ImportedGlyphKey key, @Nullable CatalogEntry entry,
                       @Nullable VariantBehavior behavior) {

        public boolean ok() {
            return reason == Reason.OK;
        }

        /** Whether both plans press the same key on the same terms. */
        public boolean sameTerms(Plan other) {
            // Returns false whenever either plan lacks a key or behaviour, so two refusals decided
            // before the level resolved never match. The reason and catalog entry are not
            // compared.
            return other != null && key != null && key.equals(other.key)
                    && behavior != null && other.behavior != null
                    && behavior.tier() == other.behavior.tier()
                    && behavior.pressGems() == other.behavior.pressGems()
                    && behavior.pressSource() == other.behavior.pressSource()
                    && behavior.pressTicks() == other.behavior.pressTicks()
                    && behavior.catalyst().equals(other.behavior.catalyst());
        }

        @Nullable
        public ImportedGlyphKey key() {
            return key;
        }

        @Nullable
        public CatalogEntry entry() {
            return entry;
        }

        @Nullable
        public VariantBehavior behavior() {
            return behavior;
        }
    }

    private GlyphPressPlan() {
    }

    public static Plan plan(Inputs in, ImportedGlyphCatalog catalog,
                            GlyphBehaviorSnapshot snapshot) {
        // This runs before the slot is read, so a disabled press reports PRESS_DISABLED even when
        // the slot is empty.
        if (!snapshot.settings().pressEnabled()) {
            return refuse(Reason.PRESS_DISABLED);
        }
        // What is in the slot is judged before anything else.
        return switch (in.scroll().kind()) {
            case EMPTY -> refuse(Reason.INSERT_SCROLL);
            case IRONS_ABSENT -> refuse(Reason.IRONS_ABSENT);
            case NOT_A_SCROLL -> refuse(Reason.NOT_A_SCROLL);
            case BLANK -> refuse(Reason.BLANK_SCROLL);
            case EXPORTED_ARS_SPELL -> refuse(Reason.EXPORTED_ARS_SPELL);
            case MULTIPLE_SPELLS -> refuse(Reason.MULTIPLE_SPELLS);
            case MALFORMED -> refuse(Reason.MALFORMED_SCROLL);
            case INVALID_LEVEL -> refuse(Reason.INVALID_LEVEL);
            default -> {
                // Any scroll kind not listed above reaches the catalog lookup by the scroll's
                // spell id.
                CatalogEntry found = catalog.entry(in.scroll().spellId());
                if (found == null) {
                    yield refuse(Reason.NO_ADAPTER);
                }
                if (!found.supported()) {
                    yield new Plan(Reason.UNSUPPORTED_SPELL, null, found, null);
                }
                // For example, an entry with minLevel 1 and registeredMax 5 refuses a level 6
                // scroll as LEVEL_NOT_CATALOGUED, with no key.
                int resolved = in.scroll().level();
                // Only a level outside the catalogue's range is refused here.
                if (resolved < found.minLevel() || resolved > found.registeredMax()) {
                    yield new Plan(Reason.LEVEL_NOT_CATALOGUED, null, found, null);
                }
                ImportedGlyphKey resolvedKey = new ImportedGlyphKey(found.spellId(), resolved);
                VariantBehavior resolvedBehavior = snapshot.variant(resolvedKey);
                Dormancy dormancy = resolvedBehavior.dormancy();
                // Dormancy is checked before the player's and press's state, so a dormant variant
                // reports its dormancy even when the plate is also missing.
                @Nullable Reason refusal = dormantReason(dormancy);
                if (refusal != null) {
                    yield new Plan(refusal, resolvedKey, found, resolvedBehavior);
                }
                // Only a known false refuses; null means nobody was asked.
                if (Boolean.FALSE.equals(in.learned())) {
                    yield new Plan(Reason.NOT_LEARNED, resolvedKey, found, resolvedBehavior);
                }
                if (!in.plate()) {
                    yield new Plan(Reason.INSERT_PLATE, resolvedKey, found, resolvedBehavior);
                }
                // Runs only when the variant needs gems. With pressGems 2, a catalyst count of 1
                // refuses, and so does a count of 3 whose item is not in the tag.
                if (resolvedBehavior.pressGems() > 0
                        && (in.catalystCount() < resolvedBehavior.pressGems()
                        || !in.catalystInTag().test(resolvedBehavior.catalyst()))) {
                    yield new Plan(Reason.NEEDS_CATALYST, resolvedKey, found, resolvedBehavior);
                }
                // The required source is compared with the press's capacity, not with a current
                // amount.
                if (resolvedBehavior.pressSource() > in.sourceCapacity()) {
                    yield new Plan(Reason.SOURCE_OVER_CAPACITY, resolvedKey, found,
                            resolvedBehavior);
                }
                // The output slot must be empty or hold this glyph with room for one more.
                if (in.outputItem() != null
                        && (!in.outputItem().equals(resolvedKey.itemId())
                        || in.outputCount() >= in.outputMax())) {
                    // For example, an output slot holding 63 of the same glyph with outputMax 64
                    // passes, while 64 of 64, or any other item, refuses.
                    yield new Plan(Reason.OUTPUT_FULL, resolvedKey, found, resolvedBehavior);
                }
                yield new Plan(Reason.OK, resolvedKey, found, resolvedBehavior);
            }
        };
    }

    /**
     * Why a {@link Dormancy} blocks the press, or {@code null} when it does not.
     */
    @Nullable
    static Reason dormantReason(Dormancy dormancy) {
        // A switch expression over an enum with no default must cover every constant, so a new
        // Dormancy constant needs a case here. Several dormancies share one reason: UNSUPPORTED,
        // RETIRED and PACKAGE_MISSING all become UNSUPPORTED_SPELL.
        return switch (dormancy) {
            case AVAILABLE -> null;
            case FEATURE_DISABLED -> Reason.GLYPHS_DISABLED;
            case IRONS_ABSENT -> Reason.IRONS_ABSENT;
            case SPELL_NOT_REGISTERED, SPELL_DISABLED_BY_IRONS -> Reason.SPELL_DISABLED;
            case DISABLED_BY_PACK -> Reason.DISABLED_BY_PACK;
            case LEVEL_ABOVE_SERVER_MAX -> Reason.LEVEL_ABOVE_SERVER_MAX;
            case NOT_SYNCED -> Reason.NOT_SYNCED;
            case ADAPTER_TOO_NEW -> Reason.NO_ADAPTER;
            case UNSUPPORTED -> Reason.UNSUPPORTED_SPELL;
            case RETIRED -> Reason.UNSUPPORTED_SPELL;
            case LEVEL_BELOW_SERVER_MIN -> Reason.INVALID_LEVEL;
            case PACKAGE_MISSING -> Reason.UNSUPPORTED_SPELL;
        };
    }

    /**
     * Used only for refusals made before a catalog entry is found, so every detail field is null.
     */
    private static Plan refuse(Reason reason) {
        return new Plan(reason, null, null, null);
    }
}
