/*
 * Builds a Spell Loom menu on the server from its block entity, and a client menu from an opening
 * buffer that points at an air block, so the client has no Loom block entity. Both menus must have
 * the same 39-slot layout. A full sync and then an incremental update must land in the matching
 * client slots without touching the block entity's inventory. The server menu must stay valid only
 * while the Loom block is there.
 */
package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.block.SpellLoomBlockEntity;
import com.selradex.arsnspells.menu.SpellLoomMenu;
import com.selradex.arsnspells.network.LoomInventoryRevision;
import com.selradex.arsnspells.registry.ModBlocksRegistry;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.SlotItemHandler;

@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class LoomMenuGameTests {

    /**
     * Positions are relative to the test structure. EMPTY is forced to air so the client menu
     * finds no block entity there.
     */
    private static final BlockPos LOOM = new BlockPos(2, 2, 2);
    private static final BlockPos EMPTY = new BlockPos(4, 2, 4);

    private LoomMenuGameTests() {
    }

    @GameTest(m_177046_ = "platform")
    public static void loomMenu_withoutItsBlockEntityKeepsTheServerSlotLayout(GameTestHelper helper) {
        // Place the player beside the Loom so the menu's distance check passes.
        ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "loom_layout");
        // The player stands at relative (1.5, 2, 1.5), beside the Loom at (2, 2, 2), so the server
        // menu's distance check passes.
        Vec3 near = helper.m_177227_(new Vec3(1.5D, 2.0D, 1.5D));
        player.m_6027_(near.f_82479_, near.f_82480_, near.f_82481_);
        helper.m_177252_(LOOM, ((Block) ModBlocksRegistry.SPELL_LOOM.get()).m_49966_());
        helper.m_177245_(EMPTY, Blocks.f_50016_);
        SpellLoomBlockEntity loom = helper.m_177347_(LOOM);

        // Both menus use container id 3 and the same player inventory.
        SpellLoomMenu server = new SpellLoomMenu(3, player.m_150109_(), loom);
        FriendlyByteBuf opening = new FriendlyByteBuf(Unpooled.buffer());
        // The buffer carries EMPTY's absolute position and then the server's session id.
        opening.m_130064_(helper.m_177449_(EMPTY));
        opening.m_130077_(server.sessionId());
        SpellLoomMenu client = new SpellLoomMenu(3, player.m_150109_(), opening);

        // With the 36 player inventory slots, 39 leaves 3 Loom slots.
        helper.m_246336_(server.f_38839_.size() == 39,
                "the server menu has 39 slots, got " + server.f_38839_.size());
        helper.m_246336_(client.f_38839_.size() == server.f_38839_.size(),
                "the client menu must have the server's " + server.f_38839_.size() + " slots, got "
                        + client.f_38839_.size());

        for (int i = 0; i < server.f_38839_.size(); i++) {
            Slot serverSlot = server.m_38853_(i);
            Slot clientSlot = client.m_38853_(i);
            // Slots match when both or neither are SlotItemHandler and they share the container
            // index and the x and y positions.
            helper.m_246336_(serverSlot instanceof SlotItemHandler == clientSlot instanceof SlotItemHandler
                            && serverSlot.m_150661_() == clientSlot.m_150661_()
                            && serverSlot.f_40220_ == clientSlot.f_40220_
                            && serverSlot.f_40221_ == clientSlot.f_40221_,
                    "slot " + i + " must be the same slot on both sides");
        }

        // An item goes into Loom slot 1 and a stack of 3 goes into player inventory slot 0, the
        // first hotbar slot.
        loom.getItems().setStackInSlot(1, new ItemStack(Items.f_42516_));
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42398_, 3));
        // Full sync: the client takes the server's state id and item list, with an empty carried
        // stack.
        client.m_182410_(server.m_182425_(), server.m_38927_(), ItemStack.f_41583_);
        helper.m_246336_(client.m_38853_(1).m_7993_().m_150930_(Items.f_42516_),
                "the Loom's scroll slot arrives in the client's scroll slot");
        // The Loom slots and the main inventory come before the hotbar.
        int hotbar0 = 30;
        // 3 Loom slots + 27 main inventory slots = 30, the index of the first hotbar slot.
        helper.m_246336_(client.m_38853_(hotbar0).m_7993_().m_150930_(Items.f_42398_)
                        && client.m_38853_(hotbar0).m_7993_().m_41613_() == 3,
                "the player's hotbar is not shifted into the Loom slots");

        // Incremental update of slot 0 with the server's state id.
        client.m_182406_(0, server.m_182425_(), new ItemStack(Items.f_42517_));
        helper.m_246336_(client.m_38853_(0).m_7993_().m_150930_(Items.f_42517_),
                "an incremental slot update lands");
        // Loom slot 0 was empty and stays empty, so the client wrote only its own copy.
        helper.m_246336_(loom.getItems().getStackInSlot(0).m_41619_(),
                "the client's synchronized copy is not the block entity's inventory");
        helper.m_246336_(!LoomInventoryRevision.of(client).isEmpty(),
                "the client can fingerprint its synchronized slots for a request");
        // A full revision of the client's synchronized slots has 64 characters.
        helper.m_246336_(LoomInventoryRevision.of(client).length() == 64, "a full revision");

        // Removing the Loom block must turn the same server menu invalid.
        helper.m_246336_(server.m_6875_(player), "the server menu is valid beside its Loom");
        helper.m_177245_(LOOM, Blocks.f_50016_);
        helper.m_246336_(!server.m_6875_(player), "a removed Loom invalidates the server menu");
        helper.m_177412_();
    }
}
