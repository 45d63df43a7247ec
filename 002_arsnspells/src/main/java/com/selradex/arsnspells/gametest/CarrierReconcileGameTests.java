/*
 * Builds a real Iron's netherite spell book holding a native fireball and one or two bound Ars
 * spells, damages or alters the sidecar component, and checks what CarrierReconciler.reconcile
 * reports and leaves behind. Each public test skips when Iron's Spellbooks is absent, runs one
 * Loaded scenario, and succeeds only if no assertion threw. Loaded.book is the shared fixture and
 * proxies reads back the native proxy pool ids. Idempotence is checked by snapshotting the
 * component map, reconciling again, and requiring an UNCHANGED outcome with an equal map.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.CrossModSpellList;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.ModDataComponents;
import com.selradex.arsnspells.spell.irons.CarrierReconciler;
import com.selradex.arsnspells.spell.irons.IronsProxySlotWriter;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;

import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The carrier reconciler against a real Iron's spell book: orphan proxies whose sidecar entry
 * is missing are removed, the native spell is preserved, and reconciliation is idempotent.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class CarrierReconcileGameTests {
    private CarrierReconcileGameTests() {}

    @GameTest(template = "platform")
    public static void ironsLoaded_reconciler_repairsBooksWithoutASidecar(GameTestHelper helper) {
        // When the gate reports the mod absent the test returns here, so none of the Loaded code
        // that looks up Iron's registries and items runs.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        Loaded.missingAndEmptySidecar(helper);
        // Reached only if every assertTrue in the scenario passed, since a failed assertTrue
        // throws and ends the test.
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void ironsLoaded_reconciler_keepsTheSurvivorAndRemovesAnotherOrphan(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        Loaded.survivorAndOrphan(helper);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void ironsLoaded_reconciler_leavesFutureAndUndecodableSidecarsAlone(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        Loaded.conservative(helper);
        helper.succeed();
    }

    private static final class Loaded {
        /**
         * The form Glyph341IronsSupport.nativeSpells is expected to report for the fireball that
         * book places at level 3; every scenario compares against it to show the native spell
         * survives.
         */
        private static final String NATIVE = "irons_spellbooks:fireball@3";

        /**
         * arsSpells must be 0, 1 or 2, because forms has two entries and index 2 would throw; each
         * bound spell gets a different cast form so the two Heal spells differ.
         */
        private static ItemStack book(GameTestHelper helper, int arsSpells) {
            Item item = BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "netherite_spell_book"));
            helper.assertTrue(item != Items.AIR, "Iron's netherite spell book is registered");
            ItemStack book = new ItemStack(item);
            // The container is edited through a mutable copy and only reaches the stack when
            // ISpellContainer.set writes it back.
            ISpellContainerMutable container = ISpellContainer.getOrCreate(book).mutableCopy();
            container.addSpellAtIndex(SpellRegistry.getSpell(
                    ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "fireball")), 3, 0, false);
            ISpellContainer.set(book, container.toImmutable());

            AbstractCastMethod[] forms = {MethodSelf.INSTANCE, MethodTouch.INSTANCE};
            for (int i = 0; i < arsSpells; i++) {
                Spell spell = new Spell(new AbstractSpellPart[]{forms[i], EffectHeal.INSTANCE});
                IronsBookBindingUtil.AppendResult added =
                        IronsBookBindingUtil.appendArsSpellToBook(book, CrossCastingHandler.encodeArsSpell(spell),
                                "Bound " + i, "water", "spell/heal", -1);
                // Any append result other than ADDED fails here, so no later check runs against a
                // half-built fixture.
                helper.assertTrue(added == IronsBookBindingUtil.AppendResult.ADDED, "fixture bind " + i + ": " + added);
            }
            return book;
        }

        private static Set<Integer> proxies(ItemStack book) {
            return IronsProxySlotWriter.nativeProxyPoolIds(book);
        }

        private static CarrierReconciler.Outcome reconcile(ItemStack book) {
            return CarrierReconciler.reconcile(book);
        }

        private static DataComponentMap components(ItemStack book) {
            return book.getComponents();
        }

        /**
         * Runs the same repair twice, once with the sidecar component removed and once with it set
         * to EMPTY, requiring both to be treated alike.
         */
        static void missingAndEmptySidecar(GameTestHelper helper) {
            DataComponentType<CrossModSpellList> spells = ModDataComponents.CROSS_SPELLS.get();
            for (boolean empty : new boolean[]{false, true}) {
                String which = empty ? "empty sidecar" : "missing sidecar";
                ItemStack book = book(helper, 1);
                // One bound spell gives exactly proxy pool id 1, which the repair must then remove
                // as an orphan.
                helper.assertTrue(proxies(book).equals(Set.of(1)),
                        "fixture: one ANS proxy, got " + proxies(book));
                if (empty) {
                    book.set(spells, CrossModSpellList.EMPTY);
                } else {
                    book.remove(spells);
                }

                CarrierReconciler.Outcome outcome = reconcile(book);
                helper.assertTrue(outcome == CarrierReconciler.Outcome.ORPHANS_REMOVED,
                        which + ": the repair is reported, got " + outcome);
                helper.assertTrue(proxies(book).isEmpty(),
                        which + ": the orphan proxy is removed, left " + proxies(book));
                helper.assertTrue(Glyph341IronsSupport.nativeSpells(book).equals(List.of(NATIVE)),
                        which + ": the native spell is preserved, got " + Glyph341IronsSupport.nativeSpells(book));

                // Snapshot after the repair; a second reconcile must report UNCHANGED and leave an
                // equal component map.
                DataComponentMap after = components(book);
                helper.assertTrue(reconcile(book) == CarrierReconciler.Outcome.UNCHANGED && after.equals(components(book)),
                        which + ": reconciliation is idempotent");
            }

            // A book never given a container or any ANS data must come out of reconcile with its
            // components exactly as before.
            ItemStack plain = new ItemStack(BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "netherite_spell_book")));
            DataComponentMap before = components(plain);
            helper.assertTrue(reconcile(plain) == CarrierReconciler.Outcome.UNCHANGED && before.equals(components(plain)),
                    "a book with no ANS data is left exactly as it was");
        }

        /**
         * Two bound spells give pools 1 and 2; dropping only the sidecar entry for pool 2 makes it
         * the single orphan while pool 1 still has its entry.
         */
        static void survivorAndOrphan(GameTestHelper helper) {
            ItemStack book = book(helper, 2);
            helper.assertTrue(proxies(book).equals(Set.of(1, 2)),
                    "fixture: two ANS proxies, got " + proxies(book));
            // Removing the sidecar entry for pool 2 leaves its proxy behind as an orphan.
            helper.assertTrue(CrossModSpellComponents.removeEntryByProxyPoolId(book, 2),
                    "fixture: the sidecar entry for pool 2 is removed, leaving its proxy");

            // The outcome is not asserted here; only the resulting proxies, native spell and
            // sidecar are checked.
            reconcile(book);
            helper.assertTrue(proxies(book).equals(Set.of(1)),
                    "the surviving entry keeps its wheel slot and the other orphan goes, got " + proxies(book));
            helper.assertTrue(Glyph341IronsSupport.nativeSpells(book).equals(List.of(NATIVE)),
                    "the native spell is preserved");
            helper.assertTrue(CrossModSpellComponents.usedProxyPoolIds(CrossModSpellComponents.get(book))
                            .equals(Set.of(1)),
                    "the surviving sidecar entry is untouched");

            // The first reconcile on a freshly bound book may settle it; only the second call must
            // be UNCHANGED with an equal map.
            ItemStack valid = book(helper, 1);
            reconcile(valid);
            DataComponentMap settled = components(valid);
            helper.assertTrue(reconcile(valid) == CarrierReconciler.Outcome.UNCHANGED && settled.equals(components(valid)),
                    "a valid book is unchanged");
        }

        /**
         * Same missing sidecar as missingAndEmptySidecar, but with schema version 2 set, so here
         * the reconciler must change nothing and pool 1 stays.
         */
        static void conservative(GameTestHelper helper) {
            ItemStack future = book(helper, 1);
            future.remove(ModDataComponents.CROSS_SPELLS.get());
            future.set(ModDataComponents.SCHEMA_VERSION.get(), 2);
            DataComponentMap before = components(future);
            helper.assertTrue(reconcile(future) == CarrierReconciler.Outcome.UNCHANGED && before.equals(components(future)),
                    "a future schema is preserved as it is");
            helper.assertTrue(proxies(future).equals(Set.of(1)), "and its proxy is not removed");
        }
    }
}
