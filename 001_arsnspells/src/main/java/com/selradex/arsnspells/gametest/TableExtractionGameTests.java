/*
 * GameTests for taking single spell entries back out of an Iron's spellbook at the inscription
 * table, where each test skips itself when Iron's Spellbooks is absent. Each test builds a mixed
 * book holding one native Firebolt plus two bound Ars entries (Heal and Light), opens the table
 * menu and puts the book in slot 36. Clicking an entry's wheel index makes slot 38 show an offer,
 * and a take route then commits it. The checks read the book, the player's main inventory, the
 * cursor and dropped items, so that exactly one carrier comes out and the book loses only that
 * entry.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectLight;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.selradex.arsnspells.rituals.InscriptionInputs;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossCastNbt;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.IronsSpellbookBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Extracting entries from an Iron's spellbook at the inscription table.
 *
 * <p>Each take route (PICKUP, SWAP, QUICK_MOVE, THROW) must take the entry exactly once: a double-take
 * would hand out two carriers, a lost take would destroy a spell.
 *
 * <p>The orphan-proxy test covers a book whose ANS sidecar is gone but whose wheel proxies remain:
 * removing all Ars entries must clear those proxies and keep the native spells.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class TableExtractionGameTests {

    /**
     * Native spell id that mixedBook adds at level 3, used to tell native extraction apart from
     * Ars carriers.
     */
    private static final String NATIVE = "irons_spellbooks:firebolt";

    private TableExtractionGameTests() {
    }

    /**
     * Happy path: extracting Heal yields one carrier holding the full entry, and the book keeps
     * Light, the native spell and its custom name. The carrier must also bind into a new book and
     * cast.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_irons_table")
    public static void ironsLoaded_extract_oneOfTwoArsEntriesComesBackAsACarrier(GameTestHelper helper) {
        // When Iron's Spellbooks is not loaded the gate handles the test and the method returns
        // before touching any Iron's item.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ServerPlayer player = player(helper, "extract_one");
        ItemStack book = mixedBook(helper, player);
        int heal = poolOf(book, "Extract Heal");
        int light = poolOf(book, "Extract Light");
        List<String> nativeBefore = Glyph341IronsSupport.nativeSpells(book);
        // Snapshot of the Heal entry taken before the table acts, so the later comparison is not
        // affected by changes the take makes to the book.
        CompoundTag healEntry = CrossCastNbt.findEntryByProxyPoolId(book.m_41784_(), heal).m_6426_();
        Object menu = IronsTableDriver.openTable(player);
        IronsTableDriver.put(menu, 36, book);

        // proxyIndex maps Heal's pool id to its wheel index, and clicking that index is what makes
        // the table build an offer in slot 38.
        helper.m_246336_(IronsTableDriver.click(menu, player, IronsTableDriver.proxyIndex(book, heal)),
                "select the Heal entry");
        ItemStack offered = IronsTableDriver.item(menu, 38);
        helper.m_246336_(!offered.m_41619_() && IronsBookBindingUtil.extractSingleEntry(offered).isPresent(),
                "the table offers an ANS carrier, not a bare proxy: " + offered + " " + offered.m_41783_());
        // Two pool ids still present proves that building the offer did not remove anything from
        // the book in slot 36.
        helper.m_246336_(CrossCastNbt.usedProxyPoolIds(IronsTableDriver.item(menu, 36).m_41784_()).size() == 2,
                "the offer changes nothing until it is taken");

        IronsTableDriver.takeResult(menu, player, "QUICK_MOVE");

        ItemStack after = IronsTableDriver.item(menu, 36);
        ItemStack carrier = carrierIn(player);
        helper.m_246336_(!carrier.m_41619_(), "the carrier is in the player's inventory");
        CompoundTag returned = IronsBookBindingUtil.extractSingleEntry(carrier).orElseThrow();
        // The carrier must carry the spell, name, nature and icon unchanged but no proxy_pool_id,
        // so the next book it is bound to gives it a fresh id of its own.
        helper.m_246336_(returned.m_128469_("ars_spell").equals(healEntry.m_128469_("ars_spell"))
                        && "Extract Heal".equals(returned.m_128461_("custom_name"))
                        && healEntry.m_128461_("nature").equals(returned.m_128461_("nature"))
                        && healEntry.m_128461_("icon_symbol").equals(returned.m_128461_("icon_symbol"))
                        && !returned.m_128441_("proxy_pool_id"),
                "the carrier holds the whole entry, name and cosmetics, without the old proxy id: " + returned);
        helper.m_246336_(CrossCastNbt.findEntryByProxyPoolId(after.m_41784_(), heal) == null
                        && IronsTableDriver.proxyIndex(after, heal) < 0,
                "the Heal entry and its wheel slot are gone");
        helper.m_246336_(CrossCastNbt.findEntryByProxyPoolId(after.m_41784_(), light) != null
                        && IronsTableDriver.proxyIndex(after, light) >= 0,
                "the other Ars entry stays");
        helper.m_246336_(Glyph341IronsSupport.nativeSpells(after).equals(nativeBefore),
                "the native spells stay: " + Glyph341IronsSupport.nativeSpells(after));
        helper.m_246336_(after.m_41786_().getString().equals("Mixed Book"), "the book's name stays");

        // The extracted carrier binds into a fresh book and still casts.
        ItemStack again = freshBook(helper);
        // Binding through the TABLE caller must report wasAdded, which proves the extracted
        // carrier is a valid input and not just an item that looks right.
        helper.m_246336_(IronsSpellbookBinder.bind(player, carrier, again, IronsSpellbookBinder.Caller.TABLE).wasAdded(),
                "the scroll binds again");
        // The fresh book has only this one entry, so the first pool id read from it is the
        // re-bound Heal.
        Set<Integer> pools = CrossCastNbt.usedProxyPoolIds(again.m_41784_());
        // Health starts at 10 in creative mode, so any healing from the cast shows up as a value
        // above 10.
        player.m_143403_(GameType.CREATIVE);
        player.m_21153_(10.0F);
        IronsProxyCastDriver.castViaEquippedSpellbook(player, again, pools.iterator().next());
        helper.m_246336_(player.m_21223_() > 10.0F, "the re-bound Heal casts");

        helper.m_177412_();
    }

    /**
     * An offer made before the book changed must not be taken: after the book's tag is edited, the
     * take yields no carrier and Heal stays in the book.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_irons_table")
    public static void ironsLoaded_extract_aStaleOfferCannotBeTaken(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ServerPlayer player = player(helper, "extract_stale");
        ItemStack book = mixedBook(helper, player);
        int heal = poolOf(book, "Extract Heal");
        Object menu = IronsTableDriver.openTable(player);
        IronsTableDriver.put(menu, 36, book);
        IronsTableDriver.click(menu, player, IronsTableDriver.proxyIndex(book, heal));
        helper.m_246336_(!IronsTableDriver.item(menu, 38).m_41619_(), "offered");

        // Writing an extra tag key onto the book in slot 36 makes it differ from the book the
        // offer was built from.
        IronsTableDriver.item(menu, 36).m_41784_().m_128359_("ans_gametest_stale", "changed");
        IronsTableDriver.takeResult(menu, player, "QUICK_MOVE");

        helper.m_246336_(carrierIn(player).m_41619_(), "a stale offer is not taken");
        helper.m_246336_(CrossCastNbt.findEntryByProxyPoolId(IronsTableDriver.item(menu, 36).m_41784_(), heal) != null,
                "and nothing was removed");

        helper.m_177412_();
    }

    /**
     * A Heal entry with a corrupted payload gets no offer, and a take attempt then leaves the book
     * equal to the copy made before the menu opened.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_irons_table")
    public static void ironsLoaded_extract_anUnreadableEntryIsNotOffered(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ServerPlayer player = player(helper, "extract_broken");
        ItemStack book = mixedBook(helper, player);
        int heal = poolOf(book, "Extract Heal");
        IronsTableDriver.corruptPayload(book, heal);
        // Copy taken after the corruption, so the later match checks that the table changed
        // nothing beyond it.
        ItemStack before = book.m_41777_();

        Object menu = IronsTableDriver.openTable(player);
        IronsTableDriver.put(menu, 36, book);
        int slot = IronsTableDriver.proxyIndex(book, heal);
        IronsTableDriver.click(menu, player, slot);

        helper.m_246336_(IronsTableDriver.item(menu, 38).m_41619_(),
                "nothing is offered for an unreadable entry");
        IronsTableDriver.takeResult(menu, player, "QUICK_MOVE");
        helper.m_246336_(ItemStack.m_41728_(before, IronsTableDriver.item(menu, 36)),
                "the book is untouched");

        helper.m_177412_();
    }

    /**
     * Extracting the native Firebolt goes through Iron's own path: the offer is not an ANS carrier
     * and every Ars entry stays in the book.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_irons_table")
    public static void ironsLoaded_extract_nativeSpellsAreStillExtractedNatively(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ServerPlayer player = player(helper, "extract_native");
        ItemStack book = mixedBook(helper, player);
        // Count of Ars pool ids before the take, compared afterwards to show native extraction
        // leaves them alone.
        int ars = CrossCastNbt.usedProxyPoolIds(book.m_41784_()).size();
        Object menu = IronsTableDriver.openTable(player);
        IronsTableDriver.put(menu, 36, book);
        int index = IronsTableDriver.nativeSpellIndex(book);
        helper.m_246336_(index >= 0 && NATIVE.equals(IronsTableDriver.spellIdAt(book, index)),
                "fixture: the native Firebolt");

        IronsTableDriver.click(menu, player, index);

        // A native spell comes back as Iron's own scroll, not as an ANS carrier.
        ItemStack offered = IronsTableDriver.item(menu, 38);
        helper.m_246336_(!offered.m_41619_() && IronsBookBindingUtil.extractSingleEntry(offered).isEmpty(),
                "Iron's own scroll is offered");
        IronsTableDriver.takeResult(menu, player, "QUICK_MOVE");
        ItemStack after = IronsTableDriver.item(menu, 36);
        // The string checked pairs the Firebolt id with the level 3 that mixedBook gave it.
        helper.m_246336_(!Glyph341IronsSupport.nativeSpells(after).contains(NATIVE + "@3"),
                "the native spell left the book natively");
        helper.m_246336_(CrossCastNbt.usedProxyPoolIds(after.m_41784_()).size() == ars, "every Ars entry stays");

        helper.m_177412_();
    }

    /**
     * Each route is run with a fresh player and book, and each is taken twice, to prove a repeated
     * take neither removes a second entry nor makes a second carrier. QUICK_MOVE is covered by the
     * other tests.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_irons_table")
    public static void ironsLoaded_extract_everyTakeRouteCommitsOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        for (String route : new String[] {"PICKUP", "SWAP", "THROW"}) {
            ServerPlayer player = player(helper, "extract_" + route.toLowerCase(Locale.ROOT));
            ItemStack book = mixedBook(helper, player);
            int heal = poolOf(book, "Extract Heal");
            Object menu = IronsTableDriver.openTable(player);
            IronsTableDriver.put(menu, 36, book);
            IronsTableDriver.click(menu, player, IronsTableDriver.proxyIndex(book, heal));

            IronsTableDriver.takeResult(menu, player, route);
            // One take per offer: a second one has nothing left to commit.
            IronsTableDriver.takeResult(menu, player, route);

            ItemStack after = IronsTableDriver.item(menu, 36);
            helper.m_246336_(CrossCastNbt.findEntryByProxyPoolId(after.m_41784_(), heal) == null, route + ": the entry is gone");
            // One remaining pool id means only Light is left: the second take removed nothing
            // more.
            helper.m_246336_(CrossCastNbt.usedProxyPoolIds(after.m_41784_()).size() == 1, route + ": exactly one entry left");
            // The carrier may end up on the cursor, in the inventory or on the ground (THROW).
            // Counting all of them is what catches a second copy of the spell.
            int carriers = (IronsBookBindingUtil.extractSingleEntry(IronsTableDriver.carried(menu)).isPresent() ? 1 : 0)
                    + (carrierIn(player).m_41619_() ? 0 : 1);
            // Only THROW puts the carrier into the world, so only then are ANS-carrier item
            // entities within 8 blocks of the player counted.
            if (route.equals("THROW")) {
                List<ItemEntity> dropped = helper.m_177100_().m_6443_(
                        ItemEntity.class, player.m_20191_().m_82400_(8.0),
                        e -> IronsBookBindingUtil.extractSingleEntry(e.m_32055_()).isPresent());
                carriers += dropped.size();
                // Counted drops are removed so they do not linger in the test area after the
                // check.
                dropped.forEach(Entity::m_146870_);
            }
            // A count of 0 would mean a lost spell and 2 a duplicated one, so only exactly 1
            // passes.
            helper.m_246336_(carriers == 1, route + ": exactly one carrier came out of a repeated take, got " + carriers);
        }

        helper.m_177412_();
    }

    /**
     * When the carrier cannot go anywhere, the take must not commit, and closing the menu with the
     * offer still shown must not produce a carrier either.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_irons_table")
    public static void ironsLoaded_extract_fullInventoryAndCloseTakeNothing(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ServerPlayer player = player(helper, "extract_full");
        ItemStack book = mixedBook(helper, player);
        ItemStack before = book.m_41777_();
        // Every main-inventory slot gets a full stack of 64, so QUICK_MOVE has no room for the
        // carrier.
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            player.m_150109_().f_35974_.set(i, new ItemStack(Items.f_41905_, 64));
        }

        Object menu = IronsTableDriver.openTable(player);
        IronsTableDriver.put(menu, 36, book);
        IronsTableDriver.click(menu, player, IronsTableDriver.proxyIndex(book, poolOf(book, "Extract Heal")));
        IronsTableDriver.takeResult(menu, player, "QUICK_MOVE");

        helper.m_246336_(ItemStack.m_41728_(before, IronsTableDriver.item(menu, 36)),
                "a full inventory removes nothing");
        helper.m_246336_(!IronsTableDriver.item(menu, 38).m_41619_(), "the offer stays");

        // Closing with an offer visible is the same as never taking it: nothing comes out.
        player.m_150109_().m_6211_();
        // Closing happens after the inventory was cleared, so any carrier handed out on close
        // would be found by the checks below.
        IronsTableDriver.close(menu, player);
        helper.m_246336_(carrierIn(player).m_41619_() && IronsTableDriver.carried(menu).m_41619_(),
                "closing the menu yields no carrier");
        helper.m_246336_(ItemStack.m_41728_(before, IronsTableDriver.item(menu, 36)),
                "the book is unchanged");

        helper.m_177412_();
    }

    /**
     * A book whose sidecar was cleared but whose two wheel proxies remain must still count as
     * inscribed, and removeAllArsEntries must drop those proxies while keeping the native spells.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_irons_table")
    public static void ironsLoaded_uninscription_repairsAnOrphanProxy(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ServerPlayer player = player(helper, "orphan_repair");
        ItemStack book = mixedBook(helper, player);
        List<String> nativeBefore = Glyph341IronsSupport.nativeSpells(book);

        // Strip the sidecar but leave the wheel slots behind.
        CrossCastNbt.clearCrossModSpells(book);
        // Fixture check that clearCrossModSpells left exactly the two proxies from mixedBook and
        // no sidecar.
        helper.m_246336_(IronsTableDriver.proxySlotCount(book) == 2 && !CrossCastNbt.hasCrossModSpells(book.m_41784_()),
                "fixture: two wheel proxies, no sidecar");
        helper.m_246336_(InscriptionInputs.isInscribed(book),
                "the damaged book still reads as ANS-inscribed");

        // Works on the stack directly, without the menu, so the check covers the repair itself.
        IronsBookBindingUtil.removeAllArsEntries(book);

        helper.m_246336_(IronsTableDriver.proxySlotCount(book) == 0, "the orphan proxies are gone");
        helper.m_246336_(Glyph341IronsSupport.nativeSpells(book).equals(nativeBefore), "native spells are kept");

        helper.m_177412_();
    }

    /**
     * Scenario player with an emptied inventory, so carrierIn and the full-inventory test see only
     * items from the current test.
     */
    private static ServerPlayer player(GameTestHelper helper, String name) {
        ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, name);
        player.m_150109_().m_6211_();
        return player;
    }

    /** A fresh book holding one native spell and two Ars entries. */
    private static ItemStack mixedBook(GameTestHelper helper, ServerPlayer player) {
        ItemStack book = freshBook(helper);
        // The native spell is added before the Ars entries, so the book is mixed before any
        // binding happens.
        Glyph341IronsSupport.addNativeSpells(book, new String[] {NATIVE}, new int[] {3});
        // Custom name that the first test checks to confirm extraction does not rename the book.
        book.m_41714_(Component.m_237113_("Mixed Book"));
        // Heal and Light get different names, natures and icons so poolOf and the cosmetic checks
        // can tell them apart.
        bind(helper, player, book, new Spell(
                MethodSelf.INSTANCE,
                EffectHeal.INSTANCE), "Extract Heal", "water", "heart");
        bind(helper, player, book, new Spell(
                MethodSelf.INSTANCE,
                EffectLight.INSTANCE), "Extract Light", "fire", "star");
        return book;
    }

    private static void bind(GameTestHelper helper, ServerPlayer player, ItemStack book, Spell spell,
            String name, String nature, String icon) {
        // Exports the spell into a scroll carrier with its name and cosmetics, the same kind of
        // item the table hands back.
        ItemStack carrier = ArsSpellExportUtil.createIronsScrollCarrier(spell, name, nature, icon);
        helper.m_246336_(!carrier.m_41619_(), "export must yield a carrier");
        // Binds through the TABLE caller, and a bind that adds nothing fails the test with the
        // entry's name.
        helper.m_246336_(IronsSpellbookBinder.bind(player, carrier, book, IronsSpellbookBinder.Caller.TABLE).wasAdded(), "bind " + name);
    }

    private static ItemStack freshBook(GameTestHelper helper) {
        // Looks up the spellbook item, and the assert below fails the test when none is
        // registered.
        Item item = CrossCastGameTests.findIronsSpellBook();
        helper.m_246336_(item != null, "an Iron's spellbook is registered");
        ItemStack book = new ItemStack(item);
        // Without a native container the book cannot hold native spells or proxies, so a failed
        // setup stops the test here.
        helper.m_246336_(IronsTableDriver.initializeNativeContainer(book), "the book gets its native container");
        return book;
    }

    /**
     * Returns the proxy_pool_id of the first sidecar entry whose custom_name equals name. The list
     * is read as compounds (NBT type 10), and a missing list reads as empty.
     */
    private static int poolOf(ItemStack book, String name) {
        ListTag list = book.m_41784_().m_128437_("arsnspells:cross_spells", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (name.equals(entry.m_128461_("custom_name"))) {
                return entry.m_128451_("proxy_pool_id");
            }
        }
        // An absent name means the fixture did not bind as expected, so this throws instead of
        // returning a pool id no entry has.
        throw new IllegalStateException("no entry " + name);
    }

    /** The first ANS carrier in the player's main inventory, or an empty stack. */
    private static ItemStack carrierIn(ServerPlayer player) {
        // Main inventory is scanned in slot order, so the first carrier found in that order is the
        // one returned.
        List<ItemStack> found = new ArrayList<>();
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && IronsBookBindingUtil.extractSingleEntry(stack).isPresent()) {
                found.add(stack);
            }
        }
        // An empty stack rather than null lets callers test the result with the usual emptiness
        // check.
        return found.isEmpty() ? ItemStack.f_41583_ : found.get(0);
    }
}
