package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.spell.CrossCastNbt;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.irons.CarrierReconciler;
import com.selradex.arsnspells.spell.irons.IronsProxySlotWriter;

import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The repair pass against an actually-loaded Iron's.
 *
 * <p>An orphan is manufactured by finishing a book, then removing or emptying the sidecar, or
 * dropping an entry from it. Orphan proxies are removed, proxies still bound are preserved,
 * native spells are never touched, and doing it twice changes nothing.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class CarrierReconcileGameTests {
    private CarrierReconcileGameTests() {}

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_reconciler_repairsBooksWithoutASidecar(GameTestHelper helper) {
        // Without Iron's no spellbook can be found, so the test returns before building any
        // fixture.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        Loaded.missingAndEmptySidecar(helper);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_reconciler_keepsTheSurvivorAndRemovesAnotherOrphan(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        Loaded.survivorAndOrphan(helper);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_reconciler_leavesFutureAndUndecodableSidecarsAlone(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        Loaded.conservative(helper);
        helper.m_177412_();
    }

    private static final class Loaded {
        private static final String NATIVE = "irons_spellbooks:fireball@3";
        private static final String TAG = "arsnspells:cross_spells";

        /** A real Iron's spellbook carrying one native spell and a chosen number of ANS bindings. */
        private static ItemStack book(GameTestHelper helper, int arsSpells) {
            // The lookup can return null, and the check runs before the stack is built.
            Item item = CrossCastGameTests.findIronsSpellBook();
            helper.m_246336_(item != null, "an Iron's spellbook is registered");

            ItemStack book = new ItemStack(item);
            // One native spell, which the repair must never disturb.
            Glyph341IronsSupport.addNativeSpells(book,
                    new String[]{"irons_spellbooks:fireball"}, new int[]{3});

            // Only two forms exist, so arsSpells above 2 throws here; giving each binding a
            // different form keeps the two fixture spells distinct.
            AbstractCastMethod[] forms = {MethodSelf.INSTANCE, MethodTouch.INSTANCE};
            for (int i = 0; i < arsSpells; i++) {
                Spell spell = new Spell(new AbstractSpellPart[]{forms[i], EffectHeal.INSTANCE});
                IronsBookBindingUtil.AppendResult added =
                        IronsBookBindingUtil.appendArsSpellToBook(book, spell.serialize(),
                                "Bound " + i, "water", "heart", -1);
                helper.m_246336_(added == IronsBookBindingUtil.AppendResult.ADDED,
                        "fixture bind " + i + ": " + added);
            }
            return book;
        }

        /**
         * The pool is read afresh on each call, so messages show the current state rather than the
         * fixture's.
         */
        private static java.util.Set<Integer> proxies(ItemStack book) {
            return IronsProxySlotWriter.nativeProxyPoolIds(book);
        }

        private static CarrierReconciler.Outcome reconcile(ItemStack book) {
            return CarrierReconciler.reconcile(book);
        }

        static void missingAndEmptySidecar(GameTestHelper helper) {
            // Both shapes of "no sidecar": the tag is missing, or it is an EMPTY list.
            // Both are treated as an orphan.
            for (boolean empty : new boolean[]{false, true}) {
                String which = empty ? "empty sidecar" : "missing sidecar";

                ItemStack book = book(helper, 1);
                // Pool ids are expected to start at 1: one binding gives {1}, two give {1, 2}.
                helper.m_246336_(proxies(book).equals(java.util.Set.of(1)),
                        "fixture: one ANS proxy, got " + proxies(book));
                // Both branches must reach the same outcome; a bare empty list is not a valid
                // sidecar.
                if (empty) {
                    book.m_41783_().m_128365_(TAG, new ListTag());
                } else {
                    book.m_41783_().m_128473_(TAG);
                }

                CarrierReconciler.Outcome outcome = reconcile(book);
                helper.m_246336_(outcome == CarrierReconciler.Outcome.ORPHANS_REMOVED,
                        which + ": the repair is reported, got " + outcome);
                helper.m_246336_(proxies(book).isEmpty(),
                        which + ": the orphan proxy is removed, left " + proxies(book));
                helper.m_246336_(Glyph341IronsSupport.nativeSpells(book)
                                .equals(java.util.List.of(NATIVE)),
                        which + ": the native spell is preserved, got "
                                + Glyph341IronsSupport.nativeSpells(book));

                // A second pass must report nothing and leave the tag equal to what it was.
                var after = book.m_41783_().m_6426_();
                helper.m_246336_(reconcile(book) == CarrierReconciler.Outcome.UNCHANGED
                                && after.equals(book.m_41783_()),
                        which + ": reconciliation is idempotent");
            }

            // The same book with no carrier data at all: nothing to repair, nothing touched.
            Item item = CrossCastGameTests.findIronsSpellBook();
            ItemStack plain = new ItemStack(item);
            Glyph341IronsSupport.addNativeSpells(plain,
                    new String[]{"irons_spellbooks:fireball"}, new int[]{3});
            // This book never had a sidecar or proxies, so a missing sidecar alone must not count
            // as an orphan.
            var before = plain.m_41783_().m_6426_();
            helper.m_246336_(reconcile(plain) == CarrierReconciler.Outcome.UNCHANGED
                            && before.equals(plain.m_41783_()),
                    "a book with no ANS data is left exactly as it was");
        }

        static void survivorAndOrphan(GameTestHelper helper) {
            ItemStack book = book(helper, 2);
            helper.m_246336_(proxies(book).equals(java.util.Set.of(1, 2)),
                    "fixture: two ANS proxies, got " + proxies(book));

            // Strip one sidecar entry but KEEP its proxy.
            ListTag list = book.m_41783_().m_128437_(TAG, 10);
            for (int i = 0; i < list.size(); i++) {
                // Only the entry for pool id 2 is dropped, so proxy 2 stays in the book with
                // nothing binding it; breaking right after the removal avoids walking indices that
                // shifted.
                if (list.m_128728_(i).m_128451_("proxy_pool_id") == 2) {
                    list.remove(i);
                    break;
                }
            }

            // The outcome is not asserted here; the resulting proxy pool and sidecar are what
            // matter.
            reconcile(book);
            helper.m_246336_(proxies(book).equals(java.util.Set.of(1)),
                    "the surviving entry keeps its wheel slot and the other orphan goes, got "
                            + proxies(book));
            helper.m_246336_(Glyph341IronsSupport.nativeSpells(book)
                            .equals(java.util.List.of(NATIVE)),
                    "the native spell is preserved");
            helper.m_246336_(CrossCastNbt.usedProxyPoolIds(book.m_41783_())
                            .equals(java.util.Set.of(1)),
                    "the surviving sidecar entry is untouched");

            // And a repaired book is a fixed point: repairing again changes nothing.
            ItemStack valid = book(helper, 1);
            // The first pass may or may not report work; only the second must be UNCHANGED and
            // leave the tag equal.
            reconcile(valid);
            var settled = valid.m_41783_().m_6426_();
            helper.m_246336_(reconcile(valid) == CarrierReconciler.Outcome.UNCHANGED
                    && settled.equals(valid.m_41783_()), "a valid book is unchanged");
        }

        static void conservative(GameTestHelper helper) {
            // A FUTURE schema: a proxy that this version cannot prove is unbound must be
            // preserved, even though the sidecar is missing.
            ItemStack future = book(helper, 1);
            future.m_41783_().m_128473_(TAG);
            // Schema version 2 marks the data as newer than this code, so the missing sidecar is
            // not proof the proxy is unbound.
            future.m_41783_().m_128405_("arsnspells:schema_version", 2);
            var futureBefore = future.m_41783_().m_6426_();
            helper.m_246336_(reconcile(future) == CarrierReconciler.Outcome.UNCHANGED
                            && futureBefore.equals(future.m_41783_()),
                    "a future schema is preserved as it is");

            // Data this version cannot even read is not guessed at.
            ItemStack odd = book(helper, 1);
            // The sidecar key now holds a string rather than a list, which the reconciler cannot
            // decode.
            odd.m_41783_().m_128359_(TAG, "not a list");
            var oddBefore = odd.m_41783_().m_6426_();
            helper.m_246336_(reconcile(odd) == CarrierReconciler.Outcome.UNCHANGED
                            && oddBefore.equals(odd.m_41783_()),
                    "an undecodable sidecar is not guessed at");
            // Nothing about the tag changed, so the one fixture proxy must still be there.
            helper.m_246336_(proxies(odd).equals(java.util.Set.of(1)),
                    "and its proxy is not removed");
        }
    }
}
