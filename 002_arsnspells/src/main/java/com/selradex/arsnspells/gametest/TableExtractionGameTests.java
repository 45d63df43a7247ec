package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectLight;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.selradex.arsnspells.rituals.InscriptionInputs;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.IronsSpellbookBinder;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Pulling one Ars Nouveau entry back out of an Irons table into a standalone scroll.
 *
 * The rule being pinned: the carrier is an ordinary ANS-inscribed item and the entry
 * leaves the book only when the player takes it — so it cannot duplicate or vanish
 * against a full inventory, a closing menu, or an item that is only offered.
 *
 * Runs real table clicks.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class TableExtractionGameTests {
    private TableExtractionGameTests() {
    }

    /**
     * The whole flow: a book holding two Ars entries, one picked out and taken.
     *
     * The carrier has to keep its identity end to end — the ANS custom name and the
     * cosmetics — or the scroll dresses differently once it is loose.
     */
    @GameTest(template = "platform", batch = "ans_irons_table")
    public static void ironsLoaded_extract_oneOfTwoArsEntriesComesBackAsACarrier(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = player(helper, "extract_one");
        ItemStack book = mixedBook(helper, player);
        int heal = poolOf(book, "Extract Heal");
        int light = poolOf(book, "Extract Light");
        List<String> nativeBefore = Glyph341IronsSupport.nativeSpells(book);
        CrossModSpell healEntry = CrossModSpellComponents.findEntryByProxyPoolId(book, heal).orElseThrow();

        Object menu = IronsTableDriver.openTable(player);
        IronsTableDriver.put(menu, 36, book);
        helper.assertTrue(IronsTableDriver.click(menu, player, IronsTableDriver.proxySlotIndex(book, heal)),
                "select the Heal entry");

        ItemStack offered = IronsTableDriver.item(menu, 38);
        helper.assertTrue(!offered.isEmpty() && IronsBookBindingUtil.extractSingleEntry(offered).isPresent(),
                "the table offers an ANS carrier, not a bare proxy: " + offered);
        // Offering is free: the book is not yet touched.
        helper.assertTrue(CrossModSpellComponents.usedProxyPoolIds(CrossModSpellComponents.get(IronsTableDriver.item(menu, 36))).size() == 2,
                "the offer changes nothing until it is taken");

        IronsTableDriver.takeResult(menu, player, "QUICK_MOVE");
        ItemStack after = IronsTableDriver.item(menu, 36);

        ItemStack carrier = carrierIn(player);
        helper.assertTrue(!carrier.isEmpty(), "the carrier is in the player's inventory");

        CrossModSpell returned = IronsBookBindingUtil.extractSingleEntry(carrier).orElseThrow();
        helper.assertTrue(returned.arsSpellTag().equals(healEntry.arsSpellTag())
                        && returned.customName().equals(healEntry.customName())
                        && returned.nature().equals(healEntry.nature())
                        && returned.iconSymbol().equals(healEntry.iconSymbol())
                        && returned.proxyPoolId() == -1,
                "the carrier holds the whole entry, name and cosmetics, without the old proxy id: " + returned);

        helper.assertTrue(CrossModSpellComponents.findEntryByProxyPoolId(after, heal).isEmpty()
                        && IronsTableDriver.proxySlotIndex(after, heal) < 0,
                "the Heal entry and its wheel slot are gone");
        helper.assertTrue(CrossModSpellComponents.findEntryByProxyPoolId(after, light).isPresent()
                        && IronsTableDriver.proxySlotIndex(after, light) >= 0,
                "the other Ars entry stays");
        helper.assertTrue(Glyph341IronsSupport.nativeSpells(after).equals(nativeBefore),
                "the native spell stays: " + Glyph341IronsSupport.nativeSpells(after));

        // The carrier is a real scroll: it binds somewhere else.
        ItemStack again = IronsTableDriver.freshBook();
        helper.assertTrue(IronsSpellbookBinder.bind(player, carrier, again, IronsSpellbookBinder.Caller.TABLE).wasAdded(),
                "the scroll binds again");
        // The fresh book holds only the rebound entry, so its single pool id is that entry.
        int pool = CrossModSpellComponents.usedProxyPoolIds(CrossModSpellComponents.get(again)).iterator().next();
        player.setGameMode(GameType.CREATIVE);
        // Health starts below maximum so a successful heal shows up as a rise above 10.
        player.setHealth(10.0f);
        IronsTableDriver.castBoundProxyFromMainHand(player, again, pool);
        helper.assertTrue(player.getHealth() > 10.0f, "the re-bound Heal casts");

        helper.succeed();
    }

    /**
     * Two clicks, one entry. A book that changed between them must not satisfy the first.
     */
    @GameTest(template = "platform", batch = "ans_irons_table")
    public static void ironsLoaded_extract_aStaleOfferCannotBeTaken(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = player(helper, "extract_stale");
        ItemStack book = mixedBook(helper, player);
        int heal = poolOf(book, "Extract Heal");
        Object menu = IronsTableDriver.openTable(player);
        IronsTableDriver.put(menu, 36, book);
        IronsTableDriver.click(menu, player, IronsTableDriver.proxySlotIndex(book, heal));
        helper.assertTrue(!IronsTableDriver.item(menu, 38).isEmpty(), "offered");

        // The book changes before the player takes the result.
        IronsTableDriver.item(menu, 36).set(DataComponents.CUSTOM_NAME,
                Component.literal("changed underneath"));
        IronsTableDriver.takeResult(menu, player, "QUICK_MOVE");

        helper.assertTrue(carrierIn(player).isEmpty(), "a stale offer is not taken");
        helper.assertTrue(CrossModSpellComponents.findEntryByProxyPoolId(IronsTableDriver.item(menu, 36), heal).isPresent(),
                "and nothing was removed");

        helper.succeed();
    }

    /**
     * An entry the book cannot read is not offered. Handing out a blank scroll and
     * subtracting the entry in the same stroke would destroy a spell for nothing.
     */
    @GameTest(template = "platform", batch = "ans_irons_table")
    public static void ironsLoaded_extract_anUnreadableEntryIsNotOffered(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = player(helper, "extract_broken");
        ItemStack book = mixedBook(helper, player);
        int heal = poolOf(book, "Extract Heal");
        IronsTableDriver.corruptPayload(book, heal);
        // The copy is taken after corruption, so the comparison below checks only that the click
        // and take changed nothing.
        ItemStack before = book.copy();

        Object menu = IronsTableDriver.openTable(player);
        IronsTableDriver.put(menu, 36, book);
        IronsTableDriver.click(menu, player, IronsTableDriver.proxySlotIndex(book, heal));

        helper.assertTrue(IronsTableDriver.item(menu, 38).isEmpty(), "nothing is offered for an unreadable entry");
        // And a take with nothing on offer takes nothing.
        IronsTableDriver.takeResult(menu, player, "QUICK_MOVE");
        helper.assertTrue(ItemStack.matches(before, IronsTableDriver.item(menu, 36)), "the book is untouched");

        helper.succeed();
    }

    /**
     * Each take route — pickup, swap, throw — commits the entry once; a repeated take
     * is a no-op.
     */
    @GameTest(template = "platform", batch = "ans_irons_table")
    public static void ironsLoaded_extract_everyTakeRouteCommitsOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        for (String route : new String[]{"PICKUP", "SWAP", "THROW"}) {
            // Each route uses its own player, book and menu, so nothing carries over between
            // routes.
            ServerPlayer player = player(helper, "extract_" + route.toLowerCase(Locale.ROOT));
            ItemStack book = mixedBook(helper, player);
            int heal = poolOf(book, "Extract Heal");
            Object menu = IronsTableDriver.openTable(player);
            IronsTableDriver.put(menu, 36, book);
            IronsTableDriver.click(menu, player, IronsTableDriver.proxySlotIndex(book, heal));

            IronsTableDriver.takeResult(menu, player, route);
            // The second take must be a no-op. The assertions below count exactly one removal and
            // one carrier.
            IronsTableDriver.takeResult(menu, player, route);

            ItemStack after = IronsTableDriver.item(menu, 36);
            helper.assertTrue(CrossModSpellComponents.findEntryByProxyPoolId(after, heal).isEmpty(),
                    route + ": the entry is gone");
            helper.assertTrue(CrossModSpellComponents.usedProxyPoolIds(CrossModSpellComponents.get(after)).size() == 1,
                    route + ": exactly one entry left");

            // After a take the carrier may be on the cursor or in the inventory, so both places
            // are counted.
            int carriers = (IronsBookBindingUtil.extractSingleEntry(IronsTableDriver.carried(menu)).isPresent() ? 1 : 0)
                    + (carrierIn(player).isEmpty() ? 0 : 1);
            // A throw put the carrier into the world instead; count it there.
            if (route.equals("THROW")) {
                List<ItemEntity> dropped = helper.getLevel().getEntitiesOfClass(
                        ItemEntity.class,
                        player.getBoundingBox().inflate(8.0),
                        e -> IronsBookBindingUtil.extractSingleEntry(e.getItem()).isPresent());
                carriers += dropped.size();
                // Thrown carriers are discarded so a later route cannot count them again.
                dropped.forEach(Entity::discard);
            }
            helper.assertTrue(carriers == 1,
                    route + ": exactly one carrier came out of a repeated take, got " + carriers);
        }
        helper.succeed();
    }

    /**
     * A full inventory takes nothing — not the carrier, not the entry.
     */
    @GameTest(template = "platform", batch = "ans_irons_table")
    public static void ironsLoaded_extract_fullInventoryAndCloseTakeNothing(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = player(helper, "extract_full");
        ItemStack book = mixedBook(helper, player);
        ItemStack before = book.copy();
        // Every main-inventory slot gets a full stack, leaving no room for the carrier.
        for (int i = 0; i < player.getInventory().items.size(); i++) {
            player.getInventory().items.set(i, new ItemStack(Items.STONE, 64));
        }

        Object menu = IronsTableDriver.openTable(player);
        IronsTableDriver.put(menu, 36, book);
        IronsTableDriver.click(menu, player, IronsTableDriver.proxySlotIndex(book, poolOf(book, "Extract Heal")));
        IronsTableDriver.takeResult(menu, player, "QUICK_MOVE");

        helper.assertTrue(ItemStack.matches(before, IronsTableDriver.item(menu, 36)),
                "a full inventory removes nothing");
        helper.assertTrue(!IronsTableDriver.item(menu, 38).isEmpty(), "the offer stays");

        // Closing with an unconsumed offer yields nothing, even with room.
        player.getInventory().clearContent();
        IronsTableDriver.close(menu, player);
        helper.assertTrue(carrierIn(player).isEmpty() && IronsTableDriver.carried(menu).isEmpty(),
                "closing the menu yields no carrier");

        helper.succeed();
    }

    /**
     * Orphan proxies: ANS wheel proxies whose backing payload is gone.
     *
     * The fixture builds such a book by clearing only the payload, and the repair is
     * pinned at the uninscription path.
     */
    @GameTest(template = "platform", batch = "ans_irons_table")
    public static void ironsLoaded_uninscription_repairsAnOrphanProxy(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = player(helper, "orphan_repair");
        ItemStack book = mixedBook(helper, player);
        List<String> nativeBefore = Glyph341IronsSupport.nativeSpells(book);

        // The payload goes, the wheel does not.
        CrossModSpellComponents.clearPayloadOnly(book);
        helper.assertTrue(IronsTableDriver.proxySlotCount(book) == 2 && !CrossModSpellComponents.has(book),
                "fixture: two wheel proxies, no entries");
        // The damaged book still reads as ANS-inscribed.
        helper.assertTrue(InscriptionInputs.isInscribed(book),
                "the damaged book still reads as ANS-inscribed");

        IronsBookBindingUtil.removeAllArsEntries(book);

        helper.assertTrue(IronsTableDriver.proxySlotCount(book) == 0, "the orphan proxies are gone");
        helper.assertTrue(Glyph341IronsSupport.nativeSpells(book).equals(nativeBefore),
                "native spells are kept");

        helper.succeed();
    }

    // --- helpers ---------------------------------------------------------------

    private static ServerPlayer player(GameTestHelper helper, String name) {
        ServerPlayer player = IronsInscriptionTableGameTests.scenarioPlayer(helper, name);
        // Cleared so carrierIn finds only carriers produced by the test.
        player.getInventory().clearContent();
        return player;
    }

    /**
     * A native spell plus two Ars entries — the mixed book a player would actually have.
     */
    private static ItemStack mixedBook(GameTestHelper helper, ServerPlayer player) {
        ItemStack book = IronsTableDriver.freshBook();
        helper.assertTrue(!book.isEmpty() && IronsTableDriver.addNativeSpellToBook(book), "fixture: a book with a native spell");
        // Both entries share a nature and icon. Only the name tells them apart, and poolOf relies
        // on that name.
        bind(helper, player, book, new Spell(new AbstractSpellPart[]{MethodSelf.INSTANCE, EffectHeal.INSTANCE}), "Extract Heal", "arcane", "spark");
        bind(helper, player, book, new Spell(new AbstractSpellPart[]{MethodSelf.INSTANCE, EffectLight.INSTANCE}), "Extract Light", "arcane", "spark");
        return book;
    }

    private static void bind(GameTestHelper helper, ServerPlayer player, ItemStack book, Spell spell,
                             String name, String nature, String icon) {
        ItemStack carrier = ArsSpellExportUtil.createIronsScrollCarrier(spell, name, nature, icon);
        helper.assertTrue(!carrier.isEmpty(), "export must yield a carrier");
        helper.assertTrue(IronsSpellbookBinder.bind(player, carrier, book, IronsSpellbookBinder.Caller.TABLE).wasAdded(),
                "bind " + name);
    }

    /**
     * Returns the first entry with that custom name, and throws if none has it.
     */
    private static int poolOf(ItemStack book, String name) {
        for (CrossModSpell entry : CrossModSpellComponents.get(book).spells()) {
            if (entry.customName().filter(name::equals).isPresent()) return entry.proxyPoolId();
        }
        throw new IllegalStateException("no entry " + name);
    }

    /**
     * Searches only the main inventory. Carriers on the cursor or in the world are not seen here.
     */
    private static ItemStack carrierIn(ServerPlayer player) {
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty() && IronsBookBindingUtil.extractSingleEntry(stack).isPresent()) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }
}
