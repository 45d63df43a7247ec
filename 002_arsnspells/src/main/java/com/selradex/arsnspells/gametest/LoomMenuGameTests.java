package com.selradex.arsnspells.gametest;

import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.block.SpellLoomBlockEntity;
import com.selradex.arsnspells.menu.SpellLoomMenu;
import com.selradex.arsnspells.network.LoomInventoryRevision;
import com.selradex.arsnspells.registry.ModBlocksRegistry;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Game tests for the Spell Loom menu.
 *
 * <p>A {@link SpellLoomMenu} built from a client-side buffer has no
 * {@code SpellLoomBlockEntity} and must still lay out the server menu's slots
 * exactly, since anything addressing slots by index relies on that layout.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class LoomMenuGameTests {
    /** Where the test places its own Spell Loom. */
    private static final BlockPos LOOM = new BlockPos(2, 2, 2);
    /** Air, so the client can open the block-entity-less menu against it. */
    private static final BlockPos EMPTY = new BlockPos(4, 2, 4);

    private LoomMenuGameTests() {}

    /** The client menu has the server menu's 39 slots in the same order: the
     *  Loom's three at 0-2 and the player's hotbar starting at 30. */
    @GameTest(template = "platform")
    public static void loomMenu_withoutItsBlockEntityKeepsTheServerSlotLayout(GameTestHelper helper) {
        // A UUID derived from a fixed name gives the same test player on every run.
        ServerPlayer player = TestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.nameUUIDFromBytes(
                        "ans_gametest/loom_layout".getBytes(StandardCharsets.UTF_8)),
                        "loom_layout"));
        // Beside the Loom, so the menu's validity check passes.
        Vec3 near = helper.absoluteVec(new Vec3(1.5, 2.0, 1.5));
        // Standing beside the Loom is what lets stillValid pass later.
        player.moveTo(near.x, near.y, near.z);

        helper.setBlock(LOOM, ((Block) ModBlocksRegistry.SPELL_LOOM.get()).defaultBlockState());
        // Cleared to air so no block entity exists there. This forces the client menu to lay out
        // its slots without one.
        helper.setBlock(EMPTY, Blocks.AIR);
        SpellLoomBlockEntity loom = (SpellLoomBlockEntity)
                helper.getBlockEntity(LOOM);

        // The server menu is opened on the block entity; the client menu from an
        // opening buffer that points at a position without one.
        SpellLoomMenu server = new SpellLoomMenu(3, player.getInventory(), loom);

        // The buffer carries the position, then the server's session id. The buffer constructor
        // must read them in that order.
        RegistryFriendlyByteBuf opening =
                new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        opening.writeBlockPos(helper.absolutePos(EMPTY));
        opening.writeUUID(server.sessionId());
        SpellLoomMenu client = new SpellLoomMenu(3, player.getInventory(), opening);

        // 39 = the Loom's 3 slots + the player's 27 main slots + 9 hotbar slots.
        helper.assertTrue(server.slots.size() == 39,
                "the server menu has 39 slots, got " + server.slots.size());
        helper.assertTrue(client.slots.size() == server.slots.size(),
                "the client menu must have the server's " + server.slots.size()
                        + " slots, got " + client.slots.size());

        // Compared slot by slot, not only by count.
        for (int i = 0; i < server.slots.size(); i++) {
            Slot a = server.getSlot(i);
            Slot b = client.getSlot(i);
            // The slots must match in handler type, container index and screen position. A
            // matching count alone could hide reordered slots.
            helper.assertTrue(a instanceof SlotItemHandler == b instanceof SlotItemHandler
                            && a.getContainerSlot() == b.getContainerSlot()
                            && a.x == b.x && a.y == b.y,
                    "slot " + i + " must be the same slot on both sides");
        }

        // Synchronized contents land in the matching client slots, and the client's
        // slots are a copy, not the block entity's inventory.
        loom.getItems().setStackInSlot(1, new ItemStack(Items.PAPER));
        player.getInventory().setItem(0, new ItemStack(Items.STICK, 3));
        // Acts as the server's full sync: every server slot's stack is pushed into the client slot
        // at the same index.
        client.initializeContents(server.incrementStateId(), server.getItems(), ItemStack.EMPTY);
        helper.assertTrue(client.getSlot(1).getItem().is(Items.PAPER),
                "the Loom's scroll slot arrives in the client's scroll slot");
        // 30 = 3 Loom slots + 27 main inventory slots, so the hotbar starts there on both sides.
        int hotbar0 = 30;
        helper.assertTrue(client.getSlot(hotbar0).getItem().is(Items.STICK)
                        && client.getSlot(hotbar0).getItem().getCount() == 3,
                "the player's hotbar is not shifted into the Loom slots");
        client.setItem(0, server.incrementStateId(), new ItemStack(Items.BOOK));
        helper.assertTrue(client.getSlot(0).getItem().is(Items.BOOK),
                "an incremental slot update lands");
        // The client's write to slot 0 must leave the block entity's slot 0 empty.
        helper.assertTrue(loom.getItems().getStackInSlot(0).isEmpty(),
                "the client's synchronized copy is not the block entity's inventory");

        // The client can fingerprint its own synchronized slots.
        helper.assertTrue(!LoomInventoryRevision.of(client).isEmpty(),
                "the client can fingerprint its synchronized slots for a request");
        helper.assertTrue(LoomInventoryRevision.of(client).length() == 64,
                "a full revision");

        // The server menu stays valid only while its Loom is there.
        helper.assertTrue(server.stillValid(player), "the server menu is valid beside its Loom");
        // Removing the block must make an open server menu invalid.
        helper.setBlock(LOOM, Blocks.AIR);
        helper.assertTrue(!server.stillValid(player),
                "a removed Loom invalidates the server menu");
        helper.succeed();
    }
}
