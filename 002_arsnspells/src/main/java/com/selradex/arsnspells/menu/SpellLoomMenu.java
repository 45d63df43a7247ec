/*
 * Builds the Spell Loom menu over the loom's item handler plus the player's inventory. On the
 * server, `apply` comes from the constructor given a block entity, with a fresh random session id.
 * On the client, the constructor reads the position and session from the opening buffer and looks
 * up the block entity in its own level, falling back to a private 3-slot handler when none is
 * found. Menu slots 0-2 are the loom, 3-29 the main inventory and 30-38 the hotbar.
 */
package com.selradex.arsnspells.menu;

import com.selradex.arsnspells.block.SpellLoomBlockEntity;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.registry.ModMenus;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The Spell Loom's menu: its source, target and output slots (0-2), then the player's main inventory and, from
 * slot 30, the hotbar. The client's copy, built from the opener's buffer, has the same slots even where it finds
 * no loom, on a handler of its own that the server's updates fill.
 */
public class SpellLoomMenu extends AbstractContainerMenu {
    public static final int LOOM_SLOTS = 3;
    private final UUID sessionId;
    @Nullable
    private final SpellLoomBlockEntity loom;
    private final ContainerLevelAccess access;
    private final HolderLookup.Provider registries;

    public SpellLoomMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The position comes before the session, in the order the block wrote them.
        this(id, inv, resolve(inv, buf.readBlockPos()), buf.readUUID());
    }

    public SpellLoomMenu(int id, Inventory inv, SpellLoomBlockEntity loom) {
        // Each server-side opening gets a new random session id, which the opener writes to the
        // buffer after the position.
        this(id, inv, loom, UUID.randomUUID());
    }

    public SpellLoomMenu(int id, Inventory inv, @Nullable SpellLoomBlockEntity loom, UUID sessionId) {
        super(ModMenus.SPELL_LOOM.get(), id);
        this.sessionId = sessionId;
        this.loom = loom;
        // Without a loom or level there is no position, so the validity check cannot compare the
        // player's distance to a loom block.
        this.access = loom != null && loom.getLevel() != null
                ? ContainerLevelAccess.create(loom.getLevel(), loom.getBlockPos())
                : ContainerLevelAccess.NULL;
        this.registries = inv.player.registryAccess();
        // The fallback handler is empty and not tied to any block; the server's slot updates are
        // what fill it.
        ItemStackHandler items = loom != null ? loom.getItems() : new ItemStackHandler(LOOM_SLOTS);
        addSlot(new SlotItemHandler(items, 0, 8, 20));
        addSlot(new SlotItemHandler(items, 1, 44, 20));
        // The output only gives items out.
        addSlot(new SlotItemHandler(items, 2, 152, 20) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9-35 are the main rows. For example, row 2, column 8 is
                // inventory index 35 and menu slot 29, drawn at y 176.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Inventory indices 0-8 are the hotbar, placed below the main rows as menu slots
            // 30-38.
            addSlot(new Slot(inv, col, 8 + col * 18, 198));
        }
    }

    @Nullable
    private static SpellLoomBlockEntity resolve(Inventory inv, BlockPos pos) {
        // Returns null when the position holds no loom, for example after the block was broken
        // before the client opened the menu.
        return inv.player.level().getBlockEntity(pos) instanceof SpellLoomBlockEntity loom ? loom : null;
    }

    public UUID sessionId() {
        return sessionId;
    }

    @Nullable
    public SpellLoomBlockEntity loom() {
        return loom;
    }

    /** The registries the slots' stacks are saved with, for their revision. */
    public HolderLookup.Provider registries() {
        return registries;
    }

    /** Shift-clicking moves nothing; items are placed by hand. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning `EMPTY` tells the shift-click loop that nothing moved, so no stack is ever
        // transferred.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return AbstractContainerMenu.stillValid(access, player, ModBlocksRegistry.SPELL_LOOM.get());
    }
}
