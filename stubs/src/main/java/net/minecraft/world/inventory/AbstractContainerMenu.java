// Stand-in for Minecraft's AbstractContainerMenu (1.21.1, Mojang names): the slots and synced values of an open
// container, the stack on the player's cursor and the clicks that move stacks (pick up or put down, shift-click,
// swap with a hotbar slot, throw), shift-click merging, the reach check, and sending what changed to the client's
// copy. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<ContainerData> dataSets = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private ContainerSynchronizer synchronizer;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        dataSets.add(data);
        for (int i = 0; i < data.getCount(); i++) {
            remoteData.add(0);
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /** The next revision of the menu's contents. */
    public int incrementStateId() {
        // Minecraft's wraps this at 32767 back to 0.
        return ++stateId;
    }

    /** The stacks of every slot, in slot order. */
    public List<ItemStack> getItems() {
        List<ItemStack> items = new ArrayList<>();
        for (Slot slot : slots) {
            items.add(slot.getItem());
        }
        return items;
    }

    /** The client's copy takes every slot and the cursor the server sent. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) {
            getSlot(i).set(items.get(i));
        }
        this.carried = carried;
        this.stateId = stateId;
    }

    /** The client's copy takes a slot the server sent. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        // stateId is ignored here; Minecraft's menu takes it as its own state id.
        getSlot(slot).set(stack);
    }

    /** The client's copy takes a synced value the server sent. */
    public void setData(int index, int value) {
        for (ContainerData data : dataSets) {
            if (index < data.getCount()) {
                data.set(index, value);
                return;
            }
            index -= data.getCount();
        }
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public ItemStack getCarried() {
        return carried;
    }

    /** A button of the menu's screen was pressed; true when the menu acted on it. */
    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** One of the menu's own containers changed. */
    public void slotsChanged(Container container) {
    }

    /**
     * A click on the slot: PICKUP takes its stack onto the empty cursor, or puts the cursor's stack in (swapping
     * with what is there); QUICK_MOVE shift-clicks it; SWAP trades it with the hotbar slot {@code button}; THROW
     * drops one (button 0) or all of it at the player's feet. Only a stack the slot lets the player pick up leaves.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Minecraft's drops the cursor stack on slot -999, a click outside the window; here any
        // out-of-range id does nothing.
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack held = slot.getItem();
        boolean mayTake = !held.isEmpty() && slot.mayPickup(player);
        switch (type) {
            // The button is ignored; Minecraft's right click takes half or places one, and a
            // matching stack merges instead of swapping.
            case PICKUP -> {
                if (carried.isEmpty() && mayTake) {
                    carried = slot.remove(held.getCount());
                    slot.onTake(player, carried);
                } else if (!carried.isEmpty() && slot.mayPlace(carried) && (held.isEmpty() || mayTake)) {
                    slot.set(carried);
                    carried = held;
                }
            }
            case QUICK_MOVE -> {
                if (mayTake) quickMoveStack(player, slotId);
            }
            case SWAP -> {
                ItemStack hotbar = player.getInventory().getItem(button);
                if (mayTake && (hotbar.isEmpty() || slot.mayPlace(hotbar))) {
                    ItemStack taken = slot.remove(held.getCount());
                    slot.set(hotbar);
                    player.getInventory().setItem(button, taken);
                    slot.onTake(player, taken);
                }
            }
            case THROW -> {
                if (mayTake) {
                    ItemStack thrown = slot.remove(button == 0 ? 1 : held.getCount());
                    slot.onTake(player, thrown);
                    player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getEyeY() - 0.3,
                            player.getZ(), thrown));
                }
            }
            // QUICK_CRAFT, CLONE and PICKUP_ALL do nothing here, unlike in Minecraft.
            default -> {
            }
        }
    }

    public abstract boolean stillValid(Player player);

    /** Whether the player is still at the block the menu belongs to and close enough to reach it. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        // A fixed 8-block reach from the block's centre; Minecraft's uses the player's block
        // interaction range plus 4.
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(Vec3.atCenterOf(pos)) <= 64.0, true);
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        // Minecraft's sends the whole contents here; this sends only slots and values that differ
        // from empty and 0.
        broadcastChanges();
    }

    /** Sends each slot and value that differs from what the client was last sent. */
    public void broadcastChanges() {
        if (synchronizer == null) {
            return;
        }
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(remoteSlots.get(i), now)) {
                remoteSlots.set(i, now.copy());
                synchronizer.sendSlotChange(this, i, now.copy());
            }
        }
        int index = 0;
        for (ContainerData data : dataSets) {
            for (int i = 0; i < data.getCount(); i++, index++) {
                int value = data.get(i);
                if (remoteData.get(index) != value) {
                    remoteData.set(index, value);
                    synchronizer.sendDataChange(this, index, value);
                }
            }
        }
    }

    /** The player closes the menu. */
    public void removed(Player player) {
    }

    /**
     * Moves the stack into the slots from start to end (backwards when reverse): first onto stacks of the same
     * item, then into empty slots that take it. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2; pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack held = slot.getItem();
                int room = slot.getMaxStackSize(stack) - held.getCount();
                if (pass == 0 && !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack) && room > 0) {
                    int count = Math.min(room, stack.getCount());
                    held.grow(count);
                    stack.shrink(count);
                    slot.setChanged();
                    moved = true;
                } else if (pass == 1 && held.isEmpty() && slot.mayPlace(stack)) {
                    // Minecraft's stops after one empty slot; this keeps filling empty slots until
                    // the stack runs out.
                    slot.set(stack.split(Math.min(room, stack.getCount())));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
