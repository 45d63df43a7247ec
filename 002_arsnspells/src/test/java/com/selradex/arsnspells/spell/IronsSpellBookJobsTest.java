/*
 * A JUnit suite that starts one ExampleServer for the whole class and runs every job against it.
 * Helpers build the pieces: Ars spells exported as Iron's scroll carriers, a netherite book with
 * Firebolt at wheel index 0, a player aimed at a point, the wheel's spell ids, tooltips, a burning
 * ritual brazier, and dropped items. Each test binds carriers by one route (command, binder,
 * Inscription Table menu or ritual), then checks the book's wheel, its max spell count, its
 * cross-mod components and the caster's cooldowns. The server, its level, example.player and the
 * AnsConfig values are static and shared, so a test must not rely on state that another test
 * leaves behind.
 */
package com.selradex.arsnspells.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hollingsworth.arsnouveau.api.registry.RitualRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.block.tile.RitualBrazierTile;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHarm;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.registry.BlockRegistry;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.example.ExampleServer;
import com.selradex.arsnspells.spell.irons.ArsCrossProxyRegistry;
import com.selradex.arsnspells.spell.irons.ArsCrossProxySpell;
import com.selradex.arsnspells.spell.irons.CarrierReconciler;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs through the example: carriers bound into Iron's spell books, cast from the book's wheel,
 * shown by their own name and icon in Iron's UI, taken back out at the Inscription Table, bound and uninscribed by ritual, and orphan wheel slots repaired. Each test's player stands on its own stretch of the level, at (x, 0, 0).
 */
class IronsSpellBookJobsTest {
    /**
     * School id put on carriers and later read back from the bound entry's school(), to show that
     * binding keeps the school.
     */
    static final String ICE = "irons_spellbooks:ice";

    /**
     * Static, so a single directory serves the whole class; it becomes the server's run directory.
     */
    @TempDir
    static Path dir;
    static ExampleServer example;

    @BeforeAll
    static void start() throws Exception {
        // Started once, before any test: every test shares this server, its overworld and its
        // example.player. The first argument is the op level, as ExampleClient passes it.
        example = ExampleServer.start(2, dir);
    }

    /**
     * The UUID is derived from the name, so the same name always yields the same profile; the
     * player is added to the server's player list, put in creative and placed at (x, 0, 0).
     */
    static ServerPlayer player(String name, double x) {
        ServerPlayer player = new ServerPlayer(example.server, example.overworld,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        example.server.getPlayerList().placeNewPlayer(player);
        player.setGameMode(GameType.CREATIVE);
        player.setPos(x, 0, 0);
        return player;
    }

    static ItemStack carrier(String name, String school, AbstractSpellPart... parts) {
        // The school may be null, as several tests pass, and the carrier then names none.
        return ArsSpellExportUtil.createIronsScrollCarrier(new Spell(parts), name, "arcane", "spark", school);
    }

    /** A netherite spell book with a native Firebolt in its first slot. */
    static ItemStack book() {
        ItemStack book = new ItemStack(ItemRegistry.NETHERITE_SPELL_BOOK.get());
        // The container on the stack is read-only, so the change goes through a mutable copy that
        // ISpellContainer.set writes back; Firebolt is added at level 1 in index 0, leaving index
        // 1 for the first bound proxy.
        ISpellContainerMutable container = ISpellContainer.getOrCreate(book).mutableCopy();
        container.addSpellAtIndex(SpellRegistry.getSpell(ResourceLocation.parse("irons_spellbooks:firebolt")), 1, 0, false);
        ISpellContainer.set(book, container.toImmutable());
        return book;
    }

    static void aim(ServerPlayer player, Vec3 at) {
        // Yaw comes from the horizontal direction and pitch from the vertical angle over the
        // horizontal distance. For a target straight along +z, atan2(1, 0) is 90 degrees, minus 90
        // gives yaw 0; a target above the eyes gives a negative pitch.
        Vec3 look = at.subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(look.z, look.x)) - 90.0F);
        player.setXRot((float) -Math.toDegrees(Math.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z))));
    }

    static List<String> wheel(ItemStack book) {
        // The ids of the active spells in wheel order, so Firebolt always comes first and bound
        // proxies follow.
        return ISpellContainer.get(book).getActiveSpells().stream().map(slot -> slot.getSpell().getSpellId()).toList();
    }

    @Test
    void theBindCommandGrowsTheWheelByOneProxyAndKeepsTheSchoolButACosmeticCopyIsRefused() {
        // The shared example.player is used because the command acts on it: the carrier goes in
        // the main hand and the book in the off hand, and the command binds the one into the
        // other.
        ServerPlayer player = example.player;
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier("Frost Mend", ICE, MethodSelf.INSTANCE, EffectHeal.INSTANCE));
        player.setItemInHand(InteractionHand.OFF_HAND, book());

        // run returns 1 when the bind goes through and 0 when it is refused, as the second call
        // shows.
        assertEquals(1, example.run("ans bind_scroll_to_irons_book"));
        ItemStack book = player.getOffhandItem();
        assertTrue(player.getMainHandItem().isEmpty());
        // Binding one carrier raises the capacity from 12 to 13. The native 12 is stored so that
        // unbinding can restore it, which the ritual and reconciler tests check.
        assertEquals(13, ISpellContainer.get(book).getMaxSpellCount());
        assertEquals(12, book.get(ModDataComponents.NATIVE_BASE_CAPACITY.get()));
        // The first entry gets proxy pool id 1, which appears on the wheel as ars_cross_1.
        assertEquals(List.of("irons_spellbooks:firebolt", "ars_n_spells:ars_cross_1"), wheel(book));
        assertEquals(ICE, CrossModSpellComponents.findEntryByProxyPoolId(book, 1).orElseThrow().school().orElse(""));

        // A snapshot, so the refused attempts can be shown to leave the book untouched.
        ItemStack bound = book.copy();
        // Same spell and same school, but a different name and different cosmetic arguments. Both
        // the command and a direct bind with Caller.RITUAL refuse it as a DUPLICATE, and the
        // carrier stays in the hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, ArsSpellExportUtil.createIronsScrollCarrier(
                new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE), "Other", "fire", "spell/fireball", ICE));
        assertEquals(0, example.run("ans bind_scroll_to_irons_book"));
        assertEquals(IronsSpellbookBinder.BindResult.DUPLICATE, IronsSpellbookBinder.bind(player, player.getMainHandItem(),
                book, IronsSpellbookBinder.Caller.RITUAL));
        assertTrue(ItemStack.isSameItemSameComponents(bound, book) && !player.getMainHandItem().isEmpty());
        // Same name and same spell, but no school: this one is added and takes pool id 2, so the
        // school takes part in the duplicate check while the name and the cosmetics do not.
        assertTrue(IronsSpellbookBinder.bind(player, carrier("Frost Mend", null, MethodSelf.INSTANCE, EffectHeal.INSTANCE),
                book, IronsSpellbookBinder.Caller.TABLE).wasAdded());
        assertEquals(List.of(1, 2), List.copyOf(CrossModSpellComponents.usedProxyPoolIds(CrossModSpellComponents.get(book))));
    }

    @Test
    void theWheelCastsTheWornBooksTouchAtTheBlockAimedAtBesideAnotherBoundBookAndAMissStartsNoCooldown() {
        // With a non-zero default cooldown, a cast that goes off puts the proxy on cooldown, so a
        // missing cooldown shows that nothing was cast.
        AnsConfig.INSCRIBED_ARS_DEFAULT_COOLDOWN_TICKS.set(100);
        ServerPlayer player = player("wheel", 20);
        ItemStack book = book();
        IronsSpellbookBinder.bind(player, carrier("Dig", null, MethodTouch.INSTANCE, EffectBreak.INSTANCE), book,
                IronsSpellbookBinder.Caller.TABLE);
        // The worn spell book is the one whose wheel is cast.
        Utils.setPlayerSpellbookStack(player, book);
        // Index 1, because Firebolt holds index 0.
        SpellSlot slot = ISpellContainer.get(book).getActiveSpells().get(1);
        AbstractSpell proxy = slot.getSpell();
        assertTrue(proxy instanceof ArsCrossProxySpell);

        // A pitch of -90 looks straight up, so the Touch finds no block. The cast returns false
        // and starts no cooldown.
        player.setXRot(-90.0F);
        assertFalse(proxy.attemptInitiateCast(book, slot.getLevel(), example.overworld, player, CastSource.SPELLBOOK, true, "spellbook"));
        assertFalse(MagicData.getPlayerMagicData(player).getPlayerCooldowns().isOnCooldown(proxy));

        // A dirt block at (20, 1, 2), in front of the player, and the player aims at its centre.
        BlockPos front = BlockPos.containing(20, 1, 2);
        example.overworld.setBlockAndUpdate(front, Blocks.DIRT.defaultBlockState());
        aim(player, Vec3.atCenterOf(front));
        // A second book, with a different bound entry (Self + Heal), goes in the off hand. The
        // cast must still run the worn book's Touch + Break, which the broken dirt shows.
        ItemStack other = book();
        IronsSpellbookBinder.bind(player, carrier("Mend", null, MethodSelf.INSTANCE, EffectHeal.INSTANCE), other,
                IronsSpellbookBinder.Caller.TABLE);
        player.setItemInHand(InteractionHand.OFF_HAND, other);
        assertTrue(proxy.attemptInitiateCast(book, slot.getLevel(), example.overworld, player, CastSource.SPELLBOOK, true, "spellbook"));
        assertTrue(example.overworld.getBlockState(front).isAir());
        assertTrue(MagicData.getPlayerMagicData(player).getPlayerCooldowns().isOnCooldown(proxy));
    }

    @Test
    void aWheelCastThatCannotBePaidIsToldWhyAndStartsNoCooldownUntilAPaidOneGoesOff() {
        AnsConfig.INSCRIBED_ARS_DEFAULT_COOLDOWN_TICKS.set(100);
        ServerPlayer player = player("unpaid", 120);
        // Survival, so the cast has to pay mana.
        player.setGameMode(GameType.SURVIVAL);
        ItemStack book = book();
        IronsSpellbookBinder.bind(player, carrier("Bolt", null, MethodProjectile.INSTANCE, EffectHarm.INSTANCE), book,
                IronsSpellbookBinder.Caller.TABLE);
        Utils.setPlayerSpellbookStack(player, book);
        AbstractSpell proxy = ISpellContainer.get(book).getActiveSpells().get(1).getSpell();
        MagicData magic = MagicData.getPlayerMagicData(player);
        // Both the Ars Nouveau mana capability and Iron's MagicData are emptied, and later both
        // are refilled to 100.
        CapabilityRegistry.getMana(player).setMana(0);
        magic.setMana(0);

        // The return value is not checked here. The insufficient-mana message and the absence of a
        // cooldown are the proof that the cast was refused.
        proxy.attemptInitiateCast(book, 1, example.overworld, player, CastSource.SPELLBOOK, true, "spellbook");
        assertEquals("message.ars_n_spells.cast.insufficient", CrossCastJobsTest.lastMessage(player));
        assertFalse(magic.getPlayerCooldowns().isOnCooldown(proxy));
        CapabilityRegistry.getMana(player).setMana(100);
        magic.setMana(100);
        assertTrue(proxy.attemptInitiateCast(book, 1, example.overworld, player, CastSource.SPELLBOOK, true, "spellbook"));
        assertTrue(magic.getPlayerCooldowns().isOnCooldown(proxy));
    }

    /** The lines of the stack's tooltip, as the client's hover lists them. */
    static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // Uses an empty tooltip context and the normal flag; each line is turned into its plain
        // string.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void ironsUiShowsTheBoundEntrysNameAndIconAndEachHoveredBookItsOwn() {
        ServerPlayer player = player("looks", 60);
        ItemStack book = book();
        IronsSpellbookBinder.bind(player, carrier("Dig", null, MethodTouch.INSTANCE, EffectBreak.INSTANCE), book,
                IronsSpellbookBinder.Caller.TABLE);
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        AbstractSpell proxy = ISpellContainer.get(book).getActiveSpells().get(1).getSpell();
        // The proxy's display name comes from the entry bound in the player's book, not from the
        // proxy's own id.
        assertEquals("Dig", proxy.getDisplayName(player).getString());

        // A client player holding the same book is installed as Minecraft's player, because the
        // icon is resolved on the client. It is cleared at the end so later tests do not see it.
        LocalPlayer local = new LocalPlayer(new ClientLevel(Level.OVERWORLD), player.getGameProfile()) {
            @Override
            public boolean isCreative() {
                return false;
            }

            @Override
            public boolean isSpectator() {
                return false;
            }
        };
        local.setItemInHand(InteractionHand.MAIN_HAND, book);
        Minecraft.getInstance().player = local;
        // The icon resolves to this mod's texture under spell_icons.
        assertEquals("ars_n_spells:textures/gui/spell_icons/spell/burst.png", proxy.getSpellIconResource().toString());
        // Both books hold pool id 1, so both wheels carry the same proxy spell. Each book's
        // tooltip still ends with its own entry's name.
        ItemStack other = book();
        IronsSpellbookBinder.bind(player, carrier("Storm Lance", null, MethodSelf.INSTANCE, EffectHeal.INSTANCE), other,
                IronsSpellbookBinder.Caller.TABLE);
        assertEquals("Dig", tooltip(book).getLast());
        assertEquals("Storm Lance", tooltip(other).getLast());
        Minecraft.getInstance().player = null;
    }

    @Test
    void theTableBindsCarriersAndGivesOneEntryBackOnlyWhenItsFreshOfferIsTakenWithRoom() {
        ServerPlayer player = player("table", 80);
        // Emptied so that the free inventory space is known when the offered carrier is taken.
        player.getInventory().clearContent();
        InscriptionTableMenu menu = new InscriptionTableMenu(1, player.getInventory(),
                ContainerLevelAccess.create(example.overworld, player.blockPosition()));
        // Slot 36 holds the book, 37 the carrier to bind and 38 the entry offered back; the 36
        // player slots come first.
        menu.getSlot(36).set(book());
        for (ItemStack carrier : List.of(carrier("Heal", null, MethodSelf.INSTANCE, EffectHeal.INSTANCE),
                carrier("Mend", ICE, MethodTouch.INSTANCE, EffectHeal.INSTANCE))) {
            menu.getSlot(37).set(carrier);
            // Button -1 binds the carrier in slot 37 into the book and empties slot 37.
            assertTrue(menu.clickMenuButton(player, -1));
            assertTrue(menu.getSlot(37).getItem().isEmpty());
        }
        ItemStack book = menu.getSlot(36).getItem();
        CrossModSpell heal = CrossModSpellComponents.findEntryByProxyPoolId(book, 1).orElseThrow();
        assertEquals(ICE, CrossModSpellComponents.findEntryByProxyPoolId(book, 2).orElseThrow().school().orElse(""));

        // A button id equal to a proxy's wheel index offers that entry in slot 38 as a carrier.
        // The offered carrier holds the entry with its pool id reset to -1, and the book still
        // keeps both entries until the offer is taken.
        menu.clickMenuButton(player, ISpellContainer.get(book).getIndexForSpell(ArsCrossProxyRegistry.get(1)));
        ItemStack offered = menu.getSlot(38).getItem();
        assertEquals(heal.withProxyPoolId(-1), IronsBookBindingUtil.extractSingleEntry(offered).orElseThrow());
        assertEquals(2, CrossModSpellComponents.get(book).spells().size());
        // The book changes after the offer was made, so taking the stale offer removes nothing.
        book.set(DataComponents.CUSTOM_NAME, Component.literal("changed underneath"));
        menu.clicked(38, 0, ClickType.QUICK_MOVE, player);
        assertEquals(2, CrossModSpellComponents.get(book).spells().size());

        // A fresh offer, but now every main-inventory slot is full of paper: the quick move has
        // nowhere to put the carrier, the book keeps both entries and the offer stays in slot 38.
        menu.clickMenuButton(player, ISpellContainer.get(book).getIndexForSpell(ArsCrossProxyRegistry.get(1)));
        for (int i = 0; i < player.getInventory().items.size(); i++) {
            player.getInventory().items.set(i, new ItemStack(Items.PAPER, 64));
        }
        menu.clicked(38, 0, ClickType.QUICK_MOVE, player);
        assertEquals(2, CrossModSpellComponents.get(menu.getSlot(36).getItem()).spells().size());
        assertFalse(menu.getSlot(38).getItem().isEmpty());

        player.getInventory().clearContent();
        // With room, the first quick move takes the entry. The second gives nothing more, so
        // exactly one carrier reaches the inventory, in its last slot.
        menu.clicked(38, 0, ClickType.QUICK_MOVE, player);
        menu.clicked(38, 0, ClickType.QUICK_MOVE, player);
        book = menu.getSlot(36).getItem();
        assertTrue(ItemStack.matches(offered, player.getInventory().getItem(Inventory.INVENTORY_SIZE - 1)));
        assertTrue(player.getInventory().getItem(Inventory.INVENTORY_SIZE - 2).isEmpty());
        // The remaining entry keeps pool id 2 and ars_cross_2; removing id 1 renumbers nothing.
        assertEquals(List.of("irons_spellbooks:firebolt", "ars_n_spells:ars_cross_2"), wheel(book));
        assertEquals(List.of(2), List.copyOf(CrossModSpellComponents.usedProxyPoolIds(CrossModSpellComponents.get(book))));
    }

    /** Lights a brazier by the dropped items with the ritual of this id, and lets it burn for four seconds. */
    static RitualBrazierTile burn(ServerPlayer player, BlockPos at, String ritual) {
        // Places a fresh ritual block, loads the ritual with this mod's id and starts it in the
        // player's name. The 80 server ticks are four seconds at 20 ticks a second, and the
        // brazier is returned so callers can check whether its ritual has ended.
        example.overworld.setBlockAndUpdate(at, BlockRegistry.RITUAL_BLOCK.get().defaultBlockState());
        RitualBrazierTile brazier = (RitualBrazierTile) example.overworld.getBlockEntity(at);
        brazier.setRitual(RitualRegistry.getRitual(ResourceLocation.fromNamespaceAndPath("ars_n_spells", ritual)));
        brazier.startRitual(player);
        for (int tick = 0; tick < 80; tick++) example.server.tickServer();
        return brazier;
    }

    static ItemEntity drop(BlockPos at, ItemStack stack) {
        // Centred on the block one step south of the brazier, at the brazier's height.
        ItemEntity item = new ItemEntity(example.overworld, at.getX() + 0.5, at.getY(), at.getZ() + 1.5, stack);
        example.overworld.addFreshEntity(item);
        return item;
    }

    @Test
    void theBindingRitualBindsDroppedCarriersAndUninscriptionClearsTheBookUnlessAStrayIsThere() {
        ServerPlayer player = player("rituals", 100);
        // The brazier stands in this test's own stretch, at x = 100.
        BlockPos brazier = BlockPos.containing(100, 1, 0);
        ItemStack named = book();
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Grimoire"));
        // The book is dropped as an entity and read again through getItem() after each ritual,
        // since the rituals change the entity's stack.
        ItemEntity book = drop(brazier, named);
        ItemEntity heal = drop(brazier, carrier("Heal", ICE, MethodSelf.INSTANCE, EffectHeal.INSTANCE));
        // The ritual is gone once it has run; it has used up the carrier entity and bound the
        // carrier with its school.
        assertTrue(burn(player, brazier, "spellbook_binding").ritual == null);
        assertTrue(heal.isRemoved());
        assertEquals(ICE, CrossModSpellComponents.findEntryByProxyPoolId(book.getItem(), 1).orElseThrow().school().orElse(""));
        // A second binding ritual adds a second Ars entry to the same book.
        drop(brazier, carrier("Mend", null, MethodTouch.INSTANCE, EffectHeal.INSTANCE));
        burn(player, brazier, "spellbook_binding");
        assertEquals(2, CrossModSpellComponents.countArsEntries(CrossModSpellComponents.get(book.getItem())));

        ItemStack bound = book.getItem().copy();
        // A stray item by the brazier ends the uninscription ritual without changing the book.
        ItemEntity stray = drop(brazier, new ItemStack(Items.PAPER));
        assertTrue(burn(player, brazier, "spell_uninscription").ritual == null);
        assertTrue(ItemStack.matches(bound, book.getItem()));
        stray.discard();
        // Without the stray, uninscription leaves only Firebolt, restores the native capacity of
        // 12, removes the cross-mod data and keeps the book's custom name.
        burn(player, brazier, "spell_uninscription");
        assertEquals(List.of("irons_spellbooks:firebolt"), wheel(book.getItem()));
        assertEquals(12, ISpellContainer.get(book.getItem()).getMaxSpellCount());
        assertFalse(CrossModSpellComponents.has(book.getItem()));
        assertEquals("Grimoire", book.getItem().getHoverName().getString());
    }

    @Test
    void theReconcilerRemovesOrphanSlotsOnceAndLeavesANewerLayoutAlone() {
        ServerPlayer player = player("reconciler", 40);
        ItemStack book = book();
        IronsSpellbookBinder.bind(player, carrier("A", null, MethodSelf.INSTANCE, EffectHeal.INSTANCE), book,
                IronsSpellbookBinder.Caller.TABLE);
        IronsSpellbookBinder.bind(player, carrier("B", null, MethodTouch.INSTANCE, EffectHeal.INSTANCE), book,
                IronsSpellbookBinder.Caller.TABLE);
        // A copy with both entries, kept for the schema-version case at the end.
        ItemStack newer = book.copy();

        // Only the entry with pool id 2 is removed; its wheel slot stays and becomes an orphan.
        // Reconciling removes that slot and drops the capacity from 14 to 13.
        CrossModSpellComponents.removeEntryByProxyPoolId(book, 2);
        assertEquals(CarrierReconciler.Outcome.ORPHANS_REMOVED, CarrierReconciler.reconcile(book));
        assertEquals(List.of("irons_spellbooks:firebolt", "ars_n_spells:ars_cross_1"), wheel(book));
        assertEquals(13, ISpellContainer.get(book).getMaxSpellCount());
        // With all payload cleared, the remaining proxy slot is an orphan too; it is removed and
        // the capacity returns to 12.
        CrossModSpellComponents.clearPayloadOnly(book);
        assertEquals(CarrierReconciler.Outcome.ORPHANS_REMOVED, CarrierReconciler.reconcile(book));
        assertEquals(List.of("irons_spellbooks:firebolt"), wheel(book));
        assertEquals(12, ISpellContainer.get(book).getMaxSpellCount());
        ItemStack repaired = book.copy();
        // A second reconcile finds nothing to do and leaves the stack identical, so repair happens
        // only once.
        assertEquals(CarrierReconciler.Outcome.UNCHANGED, CarrierReconciler.reconcile(book));
        assertTrue(ItemStack.isSameItemSameComponents(repaired, book));

        CrossModSpellComponents.clearPayloadOnly(newer);
        // A schema version of 2 makes reconcile leave the stack as it is, orphan slots and all.
        newer.set(ModDataComponents.SCHEMA_VERSION.get(), 2);
        ItemStack before = newer.copy();
        assertEquals(CarrierReconciler.Outcome.UNCHANGED, CarrierReconciler.reconcile(newer));
        assertTrue(ItemStack.isSameItemSameComponents(before, newer));
    }
}
