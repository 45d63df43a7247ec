/*
 * Carries out Spell Loom actions directly on the loom's `ItemStackHandler`. `apply` runs its
 * checks in order: school, name, source and target kinds (priced by `InscriptionPlanner`), then an
 * empty output slot. Only when all pass and commit is true does it build the carrier and write the
 * three slots. `applySchoolChange` replaces the school of the first spell entry on the slot-1
 * carrier. Both share the school check in `schoolRefusal`.
 */
package com.selradex.arsnspells.inscription;

import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractCaster;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.selradex.arsnspells.block.SpellLoomBlockEntity;
import com.selradex.arsnspells.contract.InscriptionPlan;
import com.selradex.arsnspells.contract.InscriptionPlanner;
import com.selradex.arsnspells.contract.InscriptionSourceKind;
import com.selradex.arsnspells.contract.InscriptionView;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.CrossModSpellList;
import com.selradex.arsnspells.spell.ModDataComponents;
import com.selradex.arsnspells.spell.SpellSchoolChoice;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.item.Scroll;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * What the Spell Loom does to its slots. Inscribe puts the Ars spell of the source (slot 0) on the blank Iron's
 * scroll in the target slot (1); Convert puts the spell of the carrier in the source there instead. Either way the
 * new carrier, with the name, background, icon and school given, goes to the output (2); a book in the source
 * stays and a scroll there is used up, as {@link InscriptionPlanner} plans it. A school change rewrites the school
 * of the carrier in the target slot in place. Each returns "ok" or the reason it refused, and a refusal changes
 * nothing.
 */
public final class LoomInscription {
    /** The longest name a carrier takes, as an anvil's. */
    private static final int MAX_NAME = 50;

    private LoomInscription() {}

    public static String apply(SpellLoomBlockEntity loom, boolean convert, String name, String background,
                               String icon, String school) {
        // The plain form always commits.
        return apply(loom, convert, name, background, icon, school, true);
    }

    /** As above; without {@code commit} it only tells what the inscription would give (a preview). */
    public static String apply(SpellLoomBlockEntity loom, boolean convert, String name, String background,
                               String icon, String school, boolean commit) {
        // The school is checked first, so a bad school is reported even when the slots are also
        // wrong.
        String refused = schoolRefusal(school);
        if (refused != null) return refused;
        String trimmed = name == null ? "" : name.trim();
        // The name is trimmed before measuring. A name over 50 characters or containing any
        // control character is refused; an empty name passes and is later stored as no name.
        if (trimmed.length() > MAX_NAME || trimmed.chars().anyMatch(Character::isISOControl)) {
            return LoomFeedback.NAME_INVALID;
        }
        ItemStackHandler items = loom.getItems();
        ItemStack source = items.getStackInSlot(0);
        ItemStack target = items.getStackInSlot(1);
        if (convert && !CrossModSpellComponents.has(source)) return "not a carrier";
        // In Convert mode no caster is looked up, so the spell is the empty `Spell()`. The
        // carrier's own entry is read later instead.
        AbstractCaster<?> caster = convert ? null : SpellCasterRegistry.from(source);
        Spell spell = caster == null ? new Spell() : caster.getSpell();
        // Slot 1 counts as blank parchment only when it is an Iron's scroll item that is not
        // already a carrier.
        boolean scroll = IronGlyphBridges.get().isScrollItem(target) && !CrossModSpellComponents.has(target);
        InscriptionPlan plan = InscriptionPlanner.plan(new View(
                convert && source.getItem() instanceof Scroll ? InscriptionSourceKind.CONSUMABLE_SCROLL
                        : InscriptionSourceKind.REUSABLE_BOOK,
                // An Iron's scroll that is no carrier is the medium; anything else cannot take the spell.
                scroll ? InscriptionSourceKind.BLANK_PARCHMENT : InscriptionSourceKind.FILLED_SCROLL,
                ISpellContainer.get(target).isEmpty(),
                // A source with no spell to give counts as none.
                convert || !spell.isEmpty() ? source.getCount() : 0));
        // The planner's reason decides first; "ok" is the only value that lets the inscription go
        // on.
        if (!"ok".equals(plan.reason())) return plan.reason();
        // Checked after the plan, so a planner refusal is reported before a full output slot.
        if (!items.getStackInSlot(2).isEmpty()) return "target not empty";
        // A preview stops here, after every check, so its answer matches what a commit would do,
        // yet no slot changes.
        if (!commit) return "ok";

        String key = SpellSchoolChoice.normalize(school);
        ItemStack carrier;
        if (convert) {
            // Only the first entry is used. Its id, level, type, tag and data are kept, while
            // school, background, name and icon are replaced by the loom's choices, each left
            // empty when blank.
            CrossModSpell entry = CrossModSpellComponents.get(source).spells().get(0);
            carrier = ArsSpellExportUtil.carrierFromEntry(new CrossModSpell(entry.spellId(), entry.level(),
                    entry.type(), Optional.ofNullable(blank(key)), Optional.ofNullable(blank(background)), -1,
                    Optional.ofNullable(blank(trimmed)), Optional.ofNullable(blank(icon)), entry.arsSpellTag(),
                    entry.data()));
        } else {
            carrier = ArsSpellExportUtil.createIronsScrollCarrier(spell, blank(trimmed), blank(background),
                    blank(icon), key);
        }
        // Slots are written only after the carrier is built, so an exception while building leaves
        // all three unchanged. A `copyWithCount` of 0 yields an empty stack, e.g. a single
        // consumed source scroll clears slot 0.
        items.setStackInSlot(2, carrier.copyWithCount(plan.produced()));
        // Exactly one target item is used per inscription, whatever `plan.produced()` is.
        items.setStackInSlot(1, target.copyWithCount(target.getCount() - 1));
        items.setStackInSlot(0, source.copyWithCount(source.getCount() - plan.consumed()));
        return "ok";
    }

    /** Gives the carrier in the target slot another school (Automatic: "auto"), the whole stack at once. */
    public static String applySchoolChange(SpellLoomBlockEntity loom, String school) {
        String refused = schoolRefusal(school);
        if (refused != null) return refused;
        ItemStack carrier = loom.getItems().getStackInSlot(1);
        if (!CrossModSpellComponents.has(carrier)) return "not a carrier";
        String key = SpellSchoolChoice.normalize(school);
        CrossModSpellList spells = CrossModSpellComponents.get(carrier);
        // Both sides are normalized before comparing, and an entry with no school compares as the
        // normalized empty string.
        if (SpellSchoolChoice.normalize(spells.spells().get(0).school().orElse("")).equals(key)) {
            return "school unchanged";
        }
        // The whole stack is copied and rewritten, so every item in slot 1 gets the new school.
        ItemStack changed = carrier.copy();
        changed.set(ModDataComponents.CROSS_SPELLS.get(), CrossModSpellComponents.withEntrySchool(spells, 0, key));
        loom.getItems().setStackInSlot(1, changed);
        return "ok";
    }

    @Nullable
    private static String schoolRefusal(String school) {
        // Automatic and accepted schools pass; malformed and not-installed schools share one
        // message.
        return switch (SpellSchoolChoice.check(school)) {
            case AUTOMATIC, ACCEPTED -> null;
            case DISABLED -> "school disabled";
            case MALFORMED, NOT_INSTALLED -> "school unknown";
        };
    }

    @Nullable
    private static String blank(String value) {
        // Null and the empty string both become null, so `Optional.ofNullable` gives an empty
        // value. Whitespace-only background or icon text is kept as is, since only the name is
        // trimmed.
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Adapts the loom's slot facts to the planner's `InscriptionView`.
     */
    private record View(InscriptionSourceKind sourceKind, InscriptionSourceKind targetKind,
                        boolean targetIsNativelyEmpty, int sourceStackCount) implements InscriptionView {}
}
