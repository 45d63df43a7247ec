/*
 * Ties the inscription table's result slot to an extraction preview that IronsTableExtraction
 * stages per menu. mayPickup allows taking the staged result only while the preview is ok and
 * still fresh against the book in the spell book slot. onTake then unstages the preview, commits
 * it against that book and writes the updated book back. Both paths find the menu by reflection.
 * When nothing matching is staged, they keep the slot's original behaviour.
 */
package com.selradex.arsnspells.mixin.irons;

import com.selradex.arsnspells.spell.irons.IronsTableExtraction;

import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;

import java.lang.reflect.Field;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes pickup from the Iron's inscription table result slot through a staged
 * Imported extraction, committing it to the spell book when taken.
 */
@Mixin(targets = "io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu$5", remap = false)
public abstract class MixinInscriptionResultSlot extends Slot {
    private MixinInscriptionResultSlot(Container container, int index, int x, int y) {
        super(container, index, x, y);
    }

    /** Recovers the owning menu from Java's synthetic {@code this$0}. */
    @Unique
    private InscriptionTableMenu arsnspells$menu() {
        try {
            Field outer = this.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            return (InscriptionTableMenu) outer.get(this);
        } catch (ReflectiveOperationException | ClassCastException e) {
            // A missing field or wrong type yields null, which both callers treat as having no
            // staged preview.
            return null;
        }
    }

    /**
     * A staged extraction result may only be picked up while its preview is valid
     * and still fresh against the book in the table.
     */
    @Override
    public boolean mayPickup(Player player) {
        InscriptionTableMenu menu = arsnspells$menu();
        IronsTableExtraction.Preview preview = menu == null ? null : IronsTableExtraction.staged(menu);
        // Checking that the slot item matches the staged result keeps these extra conditions off
        // any other item sitting in the slot.
        if (preview != null && ItemStack.matches(preview.result(), getItem())) {
            return preview.ok()
                    && IronsTableExtraction.fresh(preview, menu.getSpellBookSlot().getItem())
                    && super.mayPickup(player);
        }
        return super.mayPickup(player);
    }

    @Inject(method = "onTake", at = @At("HEAD"), cancellable = true, require = 1)
    private void arsnspells$commitExtraction(Player player, ItemStack taken, CallbackInfo ci) {
        InscriptionTableMenu menu = arsnspells$menu();
        IronsTableExtraction.Preview preview = menu == null ? null : IronsTableExtraction.staged(menu);
        if (preview == null || !preview.ok() || !ItemStack.matches(preview.result(), taken)) {
            return;
        }
        // Unstaging before the commit means a repeated onTake for this preview finds nothing
        // staged and falls through.
        IronsTableExtraction.stage(menu, null);

        Slot bookSlot = menu.getSpellBookSlot();
        ItemStack updated = IronsTableExtraction.commit(preview, bookSlot.getItem());
        // The original onTake body is skipped whenever a matching preview was staged, even if
        // commit returns null and the book stays as it was.
        ci.cancel();
        if (updated != null) {
            bookSlot.set(updated);
        }
        menu.setSelectedSpell(-1);
        this.setChanged();
    }
}
