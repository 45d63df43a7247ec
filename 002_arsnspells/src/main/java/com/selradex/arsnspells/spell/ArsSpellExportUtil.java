/*
 * Builds Iron's scroll stacks that hold one Ars spell as a cross-mod entry. entry turns an Ars
 * spell and the chosen look and school into an entry. carrierFromEntry writes that entry onto a
 * new scroll as a one-item spell list. isScrollCarrier recognises such scrolls. All of this
 * depends on Iron's being loaded.
 */
package com.selradex.arsnspells.spell;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.selradex.arsnspells.compat.IronsCompat;

import io.redspace.ironsspellbooks.item.Scroll;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Puts Ars spells on Iron's scrolls: the scroll "carrier" holds the spell in its cross-mod spells. */
public final class ArsSpellExportUtil {
    private ArsSpellExportUtil() {}

    /**
     * Overload with no name, look, icon or school, which leaves the school Automatic.
     */
    public static ItemStack createIronsScrollCarrier(Spell spell) {
        return createIronsScrollCarrier(spell, null, null, null, null);
    }

    /**
     * Overload without a school, so the school is Automatic.
     */
    public static ItemStack createIronsScrollCarrier(Spell spell, @Nullable String name, @Nullable String nature,
                                                     @Nullable String icon) {
        return createIronsScrollCarrier(spell, name, nature, icon, null);
    }

    /**
     * A scroll carrying {@code spell} with the look given and the school chosen (null or {@code auto}:
     * Automatic); empty when the spell is empty, the school cannot be chosen or Iron's is absent.
     */
    public static ItemStack createIronsScrollCarrier(Spell spell, @Nullable String name, @Nullable String nature,
                                                     @Nullable String icon, @Nullable String school) {
        // The chosen school is checked before anything is built, so a refused school gives EMPTY
        // rather than a scroll with a bad school.
        if (spell.isEmpty() || !SpellSchoolChoice.check(school).usable()) return ItemStack.EMPTY;
        // The school is stored in the form SpellSchoolChoice.normalize gives back.
        return carrierFromEntry(entry(spell, name, nature, icon, SpellSchoolChoice.normalize(school)));
    }

    /** A scroll carrying the entry alone, without a proxy in any book; empty when Iron's is absent. */
    public static ItemStack carrierFromEntry(CrossModSpell entry) {
        // Checked first, so the scroll item is never read from Iron's registry when Iron's is
        // missing.
        if (!IronsCompat.isLoaded()) return ItemStack.EMPTY;
        ItemStack scroll = new ItemStack(ItemRegistry.SCROLL.get());
        // All fields are copied from the entry except the sixth, which is always set to -1 on the
        // scroll.
        scroll.set(ModDataComponents.CROSS_SPELLS.get(), new CrossModSpellList(List.of(new CrossModSpell(
                entry.spellId(), entry.level(), entry.type(), entry.school(), entry.nature(), -1, entry.customName(),
                entry.iconSymbol(), entry.arsSpellTag(), entry.data()))));
        return scroll;
    }

    /** Whether the stack is an Iron's scroll that carries cross-mod spells. */
    public static boolean isScrollCarrier(ItemStack stack) {
        // Iron's must be loaded before the Scroll class is tested.
        return IronsCompat.isLoaded() && stack.getItem() instanceof Scroll && CrossModSpellComponents.has(stack);
    }

    /** An Ars entry, named by the spell's form, level 1; an empty school is Automatic. */
    static CrossModSpell entry(Spell spell, @Nullable String name, @Nullable String nature, @Nullable String icon,
                               @Nullable String school) {
        // The id is the registry name of the spell's first part, and the level is always 1. An
        // empty or null school becomes empty, which means Automatic. The whole spell is stored
        // encoded, so the full Ars spell can be rebuilt later.
        return new CrossModSpell(spell.unsafeList().get(0).getRegistryName(), 1, CrossSpellType.ARS_NOUVEAU.name(),
                Optional.ofNullable(school).filter(key -> !key.isEmpty()), Optional.ofNullable(nature), -1,
                Optional.ofNullable(name), Optional.ofNullable(icon),
                Optional.of(CrossCastingHandler.encodeArsSpell(spell)), new CompoundTag());
    }
}
