/*
 * Hooks Iron's Inscription Table menu at two points. At the start of a button click, it sends an
 * Ars carrier in the scroll slot to IronsSpellbookBinder and can cancel Iron's own handling. After
 * Iron's fills the result slot, it asks IronsTableExtraction for a preview of the selected slot
 * and stages it on this menu. When there is a preview, it then overwrites the result slot. Both
 * hooks read the menu's own slots and selected index through the shadowed members.
 */
package com.selradex.arsnspells.mixin.irons;

import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.IronsSpellbookBinder;
import com.selradex.arsnspells.spell.irons.IronsTableExtraction;

import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The Inscription Table's part in Ars entries: its inscribe button binds an Ars carrier in the scroll slot into the
 * book, and selecting one of the book's proxy slots offers that entry back on a carrier in the result slot instead
 * of a bare proxy scroll ({@link MixinInscriptionResultSlot} commits it when it is taken).
 */
@Mixin(value = InscriptionTableMenu.class, remap = false)
public abstract class MixinInscriptionTableMenu {
    /**
     * Iron's index of the book slot the player picked; it is passed to
     * IronsTableExtraction.preview as is.
     */
    @Shadow
    private int selectedSpellIndex;

    @Shadow
    public abstract Slot getSpellBookSlot();

    @Shadow
    public abstract Slot getScrollSlot();

    @Shadow
    public abstract Slot getResultSlot();

    /** The inscribe button with a carrier in the scroll slot binds it; true when the book took it. */
    @Inject(method = "clickMenuButton", at = @At("HEAD"), cancellable = true)
    private void arsnspells$bindCarrier(Player player, int id, CallbackInfoReturnable<Boolean> cir) {
        // Only negative button ids, clicked on the server with a carrier in the scroll slot, are
        // taken here. Any other click returns early and Iron's handles it unchanged.
        ItemStack carrier = getScrollSlot().getItem();
        if (id >= 0 || !(player instanceof ServerPlayer serverPlayer) || !CrossModSpellComponents.has(carrier)) {
            return;
        }
        // Binding may use up the carrier stack.
        boolean bound = IronsSpellbookBinder.bind(serverPlayer, carrier, getSpellBookSlot().getItem(),
                IronsSpellbookBinder.Caller.TABLE).wasAdded();
        if (bound) {
            // Sets the slot again so the menu picks up the changed stack, with an emptied carrier
            // stored as EMPTY.
            getScrollSlot().set(carrier.isEmpty() ? ItemStack.EMPTY : carrier);
        }
        // Cancels Iron's own handling whatever the outcome, and reports whether the book took the
        // carrier.
        cir.setReturnValue(bound);
    }

    /** A selected proxy slot offers its entry's carrier, or nothing when the entry cannot come out. */
    @Inject(method = "setupResultSlot", at = @At("TAIL"))
    private void arsnspells$offerEntry(CallbackInfo ci) {
        // Runs after Iron's has set the result slot, so anything written here replaces Iron's
        // result.
        IronsTableExtraction.Preview preview = IronsTableExtraction.preview(getSpellBookSlot().getItem(), selectedSpellIndex);
        // Staged even when the preview is null, so the menu's staged state always matches the
        // current selection.
        IronsTableExtraction.stage(this, preview);
        if (preview != null) {
            // A null preview leaves Iron's result alone. A refused preview clears the slot. An
            // accepted one shows a copy, so the staged result itself stays untouched.
            getResultSlot().set(preview.ok() ? preview.result().copy() : ItemStack.EMPTY);
        }
    }
}
