// Stand-in for Iron's Spells' InscriptionTableMenu: the Inscription Table's menu. Slots 0-35 are the player's
// inventory, 36 the spell book, 37 the scroll and 38 the result. Selecting one of the book's spells (a button of its
// index) offers that spell on a scroll in the result slot, and taking the scroll takes the spell out of the book;
// the inscribe button (-1) writes the scroll's spell into the book's first free slot. The result slot is the menu's
// fifth anonymous class. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.gui.inscription_table;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.item.Scroll;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class InscriptionTableMenu extends AbstractContainerMenu {
    private final Container inputs = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            slotsChanged(this);
        }
    };
    private final Container result = new SimpleContainer(1);
    private int selectedSpellIndex = -1;
    /** The selected spell, for the client's screen. */
    private final ContainerData selection = new ContainerData() {
        @Override
        public int get(int index) {
            return selectedSpellIndex;
        }

        @Override
        public void set(int index, int value) {
            selectedSpellIndex = value;
        }

        @Override
        public int getCount() {
            return 1;
        }
    };
    private final Slot spellBookSlot;
    private final Slot scrollSlot;
    private final Slot resultSlot;

    public InscriptionTableMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        // No menu type is passed here, so getType() throws; Iron's passes its registered
        // inscription table menu type.
        super(null, containerId);
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            addSlot(new Slot(inventory, i, 8 + i % 9 * 18, i < 9 ? 142 : 84 + (i / 9 - 1) * 18));
        }
        spellBookSlot = addSlot(new Slot(inputs, 0, 17, 21) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof SpellBook;
            }
        });
        scrollSlot = addSlot(new Slot(inputs, 1, 17, 53) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof Scroll;
            }
        });
        resultSlot = addSlot(new Slot(result, 0, 208, 136) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            /** The offered spell leaves the book with its scroll. */
            @Override
            public void onTake(Player player, ItemStack stack) {
                ItemStack book = spellBookSlot.getItem();
                ISpellContainerMutable spells = ISpellContainer.get(book).mutableCopy();
                if (spells.removeSpellAtIndex(selectedSpellIndex)) ISpellContainer.set(book, spells.toImmutable());
                setSelectedSpell(-1);
                super.onTake(player, stack);
            }
        });
        addDataSlots(selection);
    }

    public Slot getSpellBookSlot() {
        return spellBookSlot;
    }

    public Slot getScrollSlot() {
        return scrollSlot;
    }

    public Slot getResultSlot() {
        return resultSlot;
    }

    public void setSelectedSpell(int index) {
        selectedSpellIndex = index;
        setupResultSlot();
    }

    /** The selected spell of the book on a scroll, or nothing. */
    protected void setupResultSlot() {
        SpellData selected = ISpellContainer.get(spellBookSlot.getItem()).getSpellAtIndex(selectedSpellIndex);
        ItemStack offer = ItemStack.EMPTY;
        if (selected != SpellData.EMPTY) {
            offer = new ItemStack(ItemRegistry.SCROLL.get());
            ISpellContainer.createScrollContainer(selected.getSpell(), selected.getLevel(), offer);
        }
        result.setItem(0, offer);
    }

    /** A spell of the book by its index, or the inscribe button (-1). */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id >= 0) {
            setSelectedSpell(id);
            return true;
        }
        return doInscription();
    }

    /** The scroll's spell into the book's first free slot; the scroll is used up. */
    private boolean doInscription() {
        ItemStack book = spellBookSlot.getItem();
        ItemStack scroll = scrollSlot.getItem();
        ISpellContainerMutable spells = ISpellContainer.getOrCreate(book).mutableCopy();
        SpellData inscribed = ISpellContainer.get(scroll).getSpellAtIndex(0);
        for (int index = 0; index < spells.getMaxSpellCount() && inscribed != SpellData.EMPTY; index++) {
            if (spells.addSpellAtIndex(inscribed.getSpell(), inscribed.getLevel(), index, false)) {
                ISpellContainer.set(book, spells.toImmutable());
                scrollSlot.remove(1);
                return true;
            }
        }
        return false;
    }

    @Override
    public void slotsChanged(Container container) {
        setupResultSlot();
    }

    /** Shift-clicking moves a stack between the inventory and the table; the result goes only to the inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = getSlot(index);
        ItemStack moving = slot.getItem().copy();
        boolean moved = index >= Inventory.INVENTORY_SIZE
                ? moveItemStackTo(moving, 0, Inventory.INVENTORY_SIZE, true)
                : moveItemStackTo(moving, Inventory.INVENTORY_SIZE, Inventory.INVENTORY_SIZE + 2, false);
        if (!moved) return ItemStack.EMPTY;
        ItemStack taken = slot.remove(slot.getItem().getCount() - moving.getCount());
        slot.onTake(player, taken);
        return taken;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true here; Iron's closes the menu once the player is out of reach of the table
        // block.
        return true;
    }

    /** The book and the scroll go back to the player, or drop at its feet; an offer not taken stays in the book. */
    @Override
    public void removed(Player player) {
        for (int i = 0; i < inputs.getContainerSize(); i++) {
            ItemStack input = inputs.getItem(i);
            if (!input.isEmpty() && !player.getInventory().add(input)) {
                player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), input));
            }
            inputs.setItem(i, ItemStack.EMPTY);
        }
        result.setItem(0, ItemStack.EMPTY);
    }
}
