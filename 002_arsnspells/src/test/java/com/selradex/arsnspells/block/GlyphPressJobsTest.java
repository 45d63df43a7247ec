/*
 * Drives the Glyph Press on the server as a player in the example level would. Helpers place and
 * open the press with simulated clicks, shift-click stacks in from inventory slot 9, and send
 * Inscribe (0) or Cancel (1) as a GlyphPressActionPayload. They then read back the outcome key of
 * the first GlyphPressResultPayload. The request context carries the menu id, the session, a fresh
 * request UUID, the menu's revision and the behaviour digest, and the handler uses these to refuse
 * stale or repeated requests. All tests share one ExampleServer and player and use separate block
 * positions, and the helpers are package-visible so GlyphPressClientTest can reuse them.
 */
package com.selradex.arsnspells.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.common.block.tile.SourceJarTile;
import com.hollingsworth.arsnouveau.setup.registry.BlockRegistry;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.example.ExampleServer;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.menu.GlyphPressMenu;
import com.selradex.arsnspells.network.GlyphPressActionPayload;
import com.selradex.arsnspells.network.GlyphPressRequestHandler;
import com.selradex.arsnspells.network.GlyphPressResultPayload;
import com.selradex.arsnspells.network.LoomRequestContext;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.registry.ModItemsRegistry;
import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossModSpellList;
import com.selradex.arsnspells.spell.ModDataComponents;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Glyph Press jobs, as the player in the example's level does them. */
public class GlyphPressJobsTest {
    /**
     * Every scroll here carries this spell, and the client test filters JEI's recipes by it.
     */
    static final ResourceLocation FIREBOLT = ResourceLocation.parse("irons_spellbooks:firebolt");
    /**
     * The outcome key an accepted request gets back.
     */
    static final String OK = GlyphPressPlan.Reason.OK.translationKey();
    /**
     * The toString of the level-1 Firebolt glyph a finished job leaves in the output slot.
     */
    static final String GLYPH = "1 ars_n_spells:glyph_iron/irons_spellbooks/firebolt/level_1";

    @TempDir
    static Path dir;
    static ExampleServer example;
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        example = ExampleServer.start(0, dir);
        player = example.player;
    }

    /** The player uses what is in hand (or nothing) on the top of the block at pos. */
    public static void use(ServerPlayer player, ItemStack held, BlockPos pos) {
        // The stack is put in the main hand first, so the use acts on what the player actually
        // holds, aimed at the centre of pos's top face.
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.gameMode.useItemOn(player, player.serverLevel(), held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The player places a press on top of the block under pos and opens it. */
    static GlyphPressMenu placeAndOpen(ServerPlayer player, BlockPos pos) {
        // Using the press item on the block below puts the press at pos, and the empty-handed use
        // on pos opens it; the cast fails if any other menu opened.
        use(player, new ItemStack(ModBlocksRegistry.GLYPH_PRESS_ITEM.get()), pos.below());
        use(player, ItemStack.EMPTY, pos);
        return (GlyphPressMenu) player.containerMenu;
    }

    /** The player shift-clicks each stack from the inventory into the open press. */
    static void shiftClick(ServerPlayer player, GlyphPressMenu menu, ItemStack... stacks) {
        for (ItemStack stack : stacks) {
            // Inventory slot 9 is the first main slot after the hotbar, and menu slot 4 is the
            // first player slot after the press's four, which the shift-click relies on being that
            // same stack.
            player.getInventory().setItem(9, stack);
            menu.quickMoveStack(player, 4);
        }
    }

    /** Sends Inscribe (0) or Cancel (1) with this request context as the player's client would; the result it gets. */
    static String send(int action, LoomRequestContext context) {
        // Clearing the sent packets first means only this request's reply is searched, and
        // runAllTasks runs the handler's queued work; null comes back when no result was sent.
        player.connection.clearSent();
        NetworkRegistry.handleFromClient(player, new GlyphPressActionPayload(action, context));
        example.server.runAllTasks();
        return player.connection.sent().stream().filter(GlyphPressResultPayload.class::isInstance)
                .map(result -> ((GlyphPressResultPayload) result).outcomeKey()).findFirst().orElse(null);
    }

    /** The context the screen sends for the open menu as it is now. */
    static LoomRequestContext context(GlyphPressMenu menu) {
        // A new random UUID makes each context a distinct request, and the revision and digest are
        // taken now, so any slot change afterwards makes this context stale.
        return new LoomRequestContext(menu.containerId, menu.sessionId(), UUID.randomUUID(),
                GlyphPressRequestHandler.revision(menu), GlyphBehavior.current().digest());
    }

    static String request(GlyphPressMenu menu, int action) {
        return send(action, context(menu));
    }

    static ItemStack scroll(int level) {
        return IronGlyphBridges.get().scrollStack(FIREBOLT, level);
    }

    static ItemStack plates(int count) {
        return new ItemStack(ModItemsRegistry.blankGlyphPlate().get(), count);
    }

    static ItemStack gems(int count) {
        return new ItemStack(ItemsRegistry.SOURCE_GEM.get(), count);
    }

    @Test
    void thePlayerPlacesAndOpensThePressAndBreakingItMidJobDropsTheInputsOnce() {
        BlockPos pos = new BlockPos(0, 0, 2);
        GlyphPressMenu menu = placeAndOpen(player, pos);

        assertSame(ModBlocksRegistry.GLYPH_PRESS.get(), example.overworld.getBlockState(pos).getBlock());
        GlyphPressBlockEntity press = menu.press();
        assertSame(example.overworld.getBlockEntity(pos), press);
        // Scroll, plate, catalyst and output, then the player's 36 slots; the client builds its copy from the
        // position and session the opener sent.
        assertEquals(40, menu.slots.size());
        AdvancedOpenScreenPayload open = (AdvancedOpenScreenPayload) player.connection.sent().stream()
                .filter(AdvancedOpenScreenPayload.class::isInstance).reduce((a, b) -> b).orElseThrow();
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.additionalData()),
                player.registryAccess());
        assertEquals(pos, data.readBlockPos());
        assertEquals(menu.sessionId(), data.readUUID());

        // Two plates and three gems go in, more than one job uses, so the drop check also shows
        // that every item comes back and none is doubled.
        shiftClick(player, menu, scroll(1), plates(2), gems(3));
        press.source().receiveSource(1000, false);
        assertEquals(OK, request(menu, 0));
        // One tick lets the accepted job start running before the block is broken.
        example.server.tickServer();

        player.gameMode.destroyBlock(pos);
        example.server.tickServer();
        List<String> drops = new ArrayList<>();
        // Collects each item entity's stack in entity order, so the exact list proves each input
        // dropped once.
        example.overworld.getAllEntities().forEach(e -> drops.add(((ItemEntity) e).getItem().toString()));
        assertEquals(List.of("1 irons_spellbooks:scroll", "2 ars_n_spells:blank_glyph_plate", "3 ars_nouveau:source_gem"), drops);
        assertNull(example.overworld.getBlockEntity(pos));
        assertSame(player.inventoryMenu, player.containerMenu, "the menu of a press that is gone closes");
    }

    static IItemHandler items(BlockPos pos, Direction side) {
        return example.overworld.getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
    }

    @Test
    void automationPutsScrollsInFromAboveInputsFromTheSidesTakesOnlyTheOutputBelowAndSourceOnlyGoesIn() {
        BlockPos pos = new BlockPos(3, 0, 0);
        // Placed without a player, so no menu opens and the press is reached only through its
        // capabilities.
        example.overworld.setBlockAndUpdate(pos, ModBlocksRegistry.GLYPH_PRESS.get().defaultBlockState());
        GlyphPressBlockEntity press = (GlyphPressBlockEntity) example.overworld.getBlockEntity(pos);
        // Handler slots are 0 scroll, 1 plate, 2 catalyst and 3 output, each seen from a given
        // face.
        IItemHandler top = items(pos, Direction.UP), side = items(pos, Direction.NORTH), below = items(pos, Direction.DOWN);

        // insertItem returns what it could not insert, so a count of 1 means refused: a plate from
        // above, a scroll from a side, gems from below.
        assertEquals(1, top.insertItem(1, plates(1), false).getCount());
        assertEquals(1, side.insertItem(0, scroll(1), false).getCount());
        assertEquals(1, below.insertItem(2, gems(1), false).getCount());
        // An empty remainder means accepted: the scroll from above, the plate from a side, and
        // gems from another side (west).
        assertTrue(top.insertItem(0, scroll(1), false).isEmpty());
        assertTrue(side.insertItem(1, plates(1), false).isEmpty());
        assertTrue(items(pos, Direction.WEST).insertItem(2, gems(1), false).isEmpty());

        ISourceCap source = example.overworld.getCapability(CapabilityRegistry.SOURCE_CAPABILITY, pos, Direction.EAST);
        // One insert of 1500 takes only 1000. The next three take 1000 each, and the fourth gets
        // nothing once 4000 is stored.
        assertEquals(1000, source.receiveSource(1500, false));
        // Extracting yields 0: Source only goes in.
        assertEquals(0, source.extractSource(500, false));
        assertEquals(List.of(1000, 1000, 1000, 0), List.of(source.receiveSource(1000, false),
                source.receiveSource(1000, false), source.receiveSource(1000, false), source.receiveSource(1000, false)));
        assertEquals(4000, press.freeSource());

        press.inscribe(player);
        tick(100);
        // A side cannot take the output; only the face below can, and the job's 500 Source leaves
        // 4000 − 500 = 3500 free.
        assertTrue(side.extractItem(3, 1, false).isEmpty());
        assertTrue(below.extractItem(0, 1, false).isEmpty());
        assertEquals(GLYPH, below.extractItem(3, 1, false).toString());
        assertEquals(3500, press.freeSource());
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) example.server.tickServer();
    }

    @Test
    void aJobSavedMidwayResumesWhenTheExampleStartsAgain() throws Exception {
        BlockPos pos = new BlockPos(-3, 0, 0);
        GlyphPressMenu menu = placeAndOpen(player, pos);
        shiftClick(player, menu, scroll(1), plates(1), gems(1));
        menu.press().source().receiveSource(500, false);
        assertEquals(OK, request(menu, 0));
        // 40 of the job's 100 ticks run before the stop, so the saved state is mid-job.
        tick(40);

        // Restarting on the same directory reloads the saved world; the statics are reassigned so
        // later tests use the new server and player.
        example.stop();
        example = ExampleServer.start(0, dir);
        player = example.player;
        GlyphPressBlockEntity press = (GlyphPressBlockEntity) example.overworld.getBlockEntity(pos);
        // Progress, the Source reserved for the job and the scroll lock all survive the save, and
        // the remaining 60 ticks finish the job at 100.
        assertEquals(40, press.progress());
        assertEquals(500, press.reservedSource());
        assertTrue(press.locked(0));
        tick(60);
        assertNull(press.job());
        assertEquals(GLYPH, press.getItems().getStackInSlot(3).toString());
        assertTrue(press.getItems().getStackInSlot(0).isEmpty());
    }

    static List<String> slots(GlyphPressBlockEntity press) {
        List<String> slots = new ArrayList<>();
        for (int slot = 0; slot < 4; slot++) slots.add(press.getItems().getStackInSlot(slot).toString());
        return slots;
    }

    @Test
    void inscribePullsSourceFromAJarNearbyAndPressesTheGlyphAndCancelReturnsEverything() {
        BlockPos pos = new BlockPos(0, 0, -4);
        GlyphPressMenu menu = placeAndOpen(player, pos);
        GlyphPressBlockEntity press = menu.press();
        // A jar three blocks east and one up, holding 600, is the only Source: the press starts
        // with none stored.
        BlockPos jar = pos.offset(3, 1, 0);
        example.overworld.setBlockAndUpdate(jar, BlockRegistry.SOURCE_JAR.get().defaultBlockState());
        SourceJarTile source = (SourceJarTile) example.overworld.getBlockEntity(jar);
        // Two plates and two gems leave one of each for the second job later in this test.
        source.setSource(600);
        shiftClick(player, menu, scroll(1), plates(2), gems(2));

        assertEquals(OK, request(menu, 0));
        // While the job runs, the scroll slot is locked and the menu slot refuses pickup.
        assertTrue(press.locked(0) && !menu.getSlot(0).mayPickup(player));
        tick(20);
        // After 20 ticks the press has drawn its 500 from the jar, leaving 600 − 500 = 100 in it
        // and 500 reserved.
        assertEquals(List.of(100, 500), List.of(source.getSource(), press.reservedSource()));
        tick(100);
        // The finished job used one scroll, one plate and one gem and released its reservation.
        assertEquals(List.of("0 minecraft:air", "1 ars_n_spells:blank_glyph_plate", "1 ars_nouveau:source_gem", GLYPH), slots(press));
        assertEquals(0, press.reservedSource());

        shiftClick(player, menu, scroll(1));
        press.source().receiveSource(500, false);
        List<String> before = slots(press);
        assertEquals(OK, request(menu, 0));
        // Starting moves all 500 from free to reserved, so the cancel must show them going back:
        // 500 free, 0 reserved.
        assertEquals(List.of(0, 500), List.of(press.freeSource(), press.reservedSource()));
        assertEquals(GlyphPressRequestHandler.CANCELLED, request(menu, 1));
        // Cancel puts back exactly the slots as they were before the start, and it unlocks the
        // scroll.
        assertEquals(before, slots(press));
        assertEquals(List.of(500, 0), List.of(press.freeSource(), press.reservedSource()));
        assertTrue(menu.getSlot(0).mayPickup(player));
    }

    static void load(GlyphPressBlockEntity press, ItemStack... stacks) {
        // Sets all four slots directly, bypassing the menu; slots not given are emptied, so each
        // load replaces the previous one whole.
        for (int slot = 0; slot < 4; slot++) press.getItems().setStackInSlot(slot, slot < stacks.length ? stacks[slot] : ItemStack.EMPTY);
    }

    static String reason(GlyphPressPlan.Reason reason) {
        return reason.translationKey();
    }

    @Test
    void inscribeIsRefusedWithTheReasonAndStartsNothing() throws Exception {
        GlyphPressMenu menu = placeAndOpen(player, new BlockPos(-4, 0, -4));
        GlyphPressBlockEntity press = menu.press();
        press.source().receiveSource(1000, false);
        ItemStack exported = scroll(1);
        // A scroll carrying a CROSS_SPELLS list with an Ars glyph is refused as an exported Ars
        // spell rather than pressed.
        exported.set(ModDataComponents.CROSS_SPELLS.get(), new CrossModSpellList(List.of(new CrossModSpell(ResourceLocation.parse(
                "ars_nouveau:glyph_projectile"), 1, "ARS", Optional.empty(), Optional.empty(), -1, Optional.empty(),
                Optional.empty(), Optional.empty(), new CompoundTag()))));

        assertEquals(reason(GlyphPressPlan.Reason.INSERT_SCROLL), request(menu, 0));
        load(press, exported, plates(1), gems(1));
        assertEquals(reason(GlyphPressPlan.Reason.EXPORTED_ARS_SPELL), request(menu, 0));
        load(press, scroll(1), ItemStack.EMPTY, gems(1));
        assertEquals(reason(GlyphPressPlan.Reason.INSERT_PLATE), request(menu, 0));
        load(press, scroll(1), plates(1));
        assertEquals(reason(GlyphPressPlan.Reason.NEEDS_CATALYST), request(menu, 0));
        // A fourth stack in the output slot leaves no room for the glyph.
        load(press, scroll(1), plates(1), gems(1), new ItemStack(ModBlocksRegistry.GLYPH_PRESS_ITEM.get()));
        assertEquals(reason(GlyphPressPlan.Reason.OUTPUT_FULL), request(menu, 0));
        load(press, scroll(1), plates(1), gems(1));
        // A capacity of 400, below the 500 the job needs, gives SOURCE_OVER_CAPACITY; the finally
        // restores the config so later tests and the shared server keep the real value.
        int capacity = AnsConfig.GLYPH_PRESS_SOURCE_CAPACITY.get();
        AnsConfig.GLYPH_PRESS_SOURCE_CAPACITY.set(400);
        try {
            assertEquals(reason(GlyphPressPlan.Reason.SOURCE_OVER_CAPACITY), request(menu, 0));
        } finally {
            AnsConfig.GLYPH_PRESS_SOURCE_CAPACITY.set(capacity);
        }
        Path pack = Files.createDirectories(dir.resolve("world/datapacks/pack/data/pack/ans_iron_glyphs"));
        Files.writeString(pack.resolve("deny.json"), """
                {"schema_version": 2, "type": "ars_n_spells:policy", "deny_spells": ["irons_spellbooks:firebolt"]}""");
        // The player is made operator at level 2 before example.run("reload") is used.
        example.server.getPlayerList().op(player.getGameProfile(), 2);
        example.run("reload");
        assertEquals(reason(GlyphPressPlan.Reason.DISABLED_BY_PACK), request(menu, 0));
        Files.delete(pack.resolve("deny.json"));
        // Deleting the deny file and reloading puts Firebolt back, so the refusals below come from
        // the context alone.
        example.run("reload");

        // A request made before the slots or the session changed is stale; one sent again is rejected.
        LoomRequestContext earlier = context(menu);
        press.getItems().setStackInSlot(2, gems(2));
        assertEquals(GlyphPressRequestHandler.STALE, send(0, earlier));
        LoomRequestContext now = context(menu);
        assertEquals(GlyphPressRequestHandler.STALE, send(0, new LoomRequestContext(now.menuId(), UUID.randomUUID(),
                now.request(), now.revision(), now.mappingDigest())));
        // This context's request id was already used by the stale send just above, which reused
        // now.request(), so sending it again is rejected as a repeat and no job starts.
        assertEquals(GlyphPressRequestHandler.REJECTED, send(0, now));
        assertNull(press.job());
        // Without the press's menu open, nothing is done and nothing comes back.
        player.closeContainer();
        // With the press's menu closed, the request gets no reply at all, so send returns null.
        assertNull(request(menu, 0));
        assertNull(press.job());
    }
}
