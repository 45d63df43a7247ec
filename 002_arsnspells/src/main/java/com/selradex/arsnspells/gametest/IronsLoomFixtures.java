/*
 * Supplies Iron's scrolls for the loom and binding tests, and two shared assertions. The
 * round-trip check builds a named native book and snapshots its native spells and capacity. It
 * then binds one Ars spell through the book binding utility, strips every Ars entry, and requires
 * the snapshot back unchanged. The school check walks the whole Iron's school registry.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.selradex.arsnspells.compat.IronsSchoolAttributes;
import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Iron's scrolls and books for the Spell Loom and binding tests, and the checks of a native book
 * and a native school that the loom tests share.
 */
final class IronsLoomFixtures {
    private IronsLoomFixtures() {}

    /** A scroll with no spell. */
    static ItemStack blankScroll() {
        // Delegates to the proxy cast driver, so this scroll has no spell container at all, unlike
        // a scroll with an empty one.
        return IronsProxyCastDriver.blankIronsScroll();
    }

    /** A scroll that Iron's itself filled with a native spell. */
    static ItemStack nativelyFilledScroll() {
        // Firebolt is loaded at level 1 into a one-slot scroll through the driver's raw container
        // path.
        return IronsProxyCastDriver.rawScroll("irons_spellbooks:firebolt", 1);
    }

    /**
     * Binding an Ars entry into a named native book and taking every Ars entry out again gives
     * back the book's own spells, name and capacity.
     */
    static void assertNativeBookRoundTrip(GameTestHelper helper) {
        ItemStack book = IronsTableDriver.freshBook();
        helper.assertTrue(IronsProxyCastDriver.addNativeSpellToBook(book), "fixture: a native spell in the book");
        book.set(DataComponents.CUSTOM_NAME, Component.literal("Loom Round Trip"));
        // The snapshot is taken after the native spell and name are set and before binding, so any
        // change the Ars entry makes to the container is measured against it.
        List<String> natives = Glyph341IronsSupport.nativeSpells(book);
        int capacity = ISpellContainer.get(book).getMaxSpellCount();

        IronsBookBindingUtil.AppendResult added = IronsBookBindingUtil.appendArsSpellToBook(book,
                CrossCastingHandler.encodeArsSpell(new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE)),
                "Loom Heal", "water", "spell/heal", "irons_spellbooks:holy", -1);
        helper.assertTrue(added.wasAdded(), "the Ars entry binds into the native book: " + added);
        // Every Ars entry is removed, not just the one added, so the book must return to exactly
        // its state before binding.
        IronsBookBindingUtil.removeAllArsEntries(book);

        helper.assertTrue(Glyph341IronsSupport.nativeSpells(book).equals(natives),
                "the native spells come back: " + Glyph341IronsSupport.nativeSpells(book));
        helper.assertTrue(ISpellContainer.get(book).getMaxSpellCount() == capacity,
                "the native capacity comes back");
        helper.assertTrue(Component.literal("Loom Round Trip").equals(book.get(DataComponents.CUSTOM_NAME)),
                "the book keeps its name");
        helper.succeed();
    }

    /**
     * Each Iron's school resolves, by its full id, to the power attribute it registered; a bare
     * path is no alias for it.
     */
    static void assertNativeSchoolBinding(GameTestHelper helper) {
        for (var school : SchoolRegistry.REGISTRY) {
            helper.assertTrue(IronsSchoolAttributes.power(school.getId().toString()) == school.getPowerAttribute(),
                    "school " + school.getId() + " resolves its own power attribute");
            // A bare path must not resolve. The one exception is a school in the minecraft
            // namespace, whose bare path is the default form of its own id.
            helper.assertTrue(IronsSchoolAttributes.power(school.getId().getPath()) == null
                            || "minecraft".equals(school.getId().getNamespace()),
                    "school " + school.getId() + " has no alias without its namespace");
        }
        helper.succeed();
    }
}
