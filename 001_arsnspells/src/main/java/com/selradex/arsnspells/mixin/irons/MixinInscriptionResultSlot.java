/*
 * Gates and commits a staged spell extraction on the Iron's inscription table result slot. Both
 * the pickup check and the take hook find the enclosing InscriptionTableMenu by reflection and ask
 * IronsTableExtraction for a Preview staged on that menu; when there is none, the slot keeps its
 * own behaviour. Taking an ok preview clears the stage, commits it against the spell book slot's
 * item, writes back any replacement and resets the selected spell.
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

@Mixin(targets = "io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu$5", remap = false)
public abstract class MixinInscriptionResultSlot extends Slot {

    /**
     * Passes its arguments to Slot's constructor so the class can extend Slot and call its
     * methods.
     */
    private MixinInscriptionResultSlot(final Container container, final int slot, final int x, final int y) {
        super(container, slot, x, y);
    }

    /** Reads the enclosing menu from the anonymous slot's synthetic outer reference. */
    @Unique
    private InscriptionTableMenu arsnspells$menu() {
        try {
            final Field f = getClass().getDeclaredField("this$0");
            f.setAccessible(true);
            return (InscriptionTableMenu) f.get(this);
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return null;
        }
    }

    @Override
    public boolean m_8010_(final Player player) {
        final InscriptionTableMenu menu = arsnspells$menu();
        final IronsTableExtraction.Preview staged = menu == null ? null : IronsTableExtraction.staged(menu);
        // ItemStack.m_41728_ compares the staged result with this slot's item; a mismatch means
        // the slot holds something else, so the extraction rules don't apply and the normal Slot
        // check decides.
        if (staged == null || !ItemStack.m_41728_(staged.result(), m_7993_())) return super.m_8010_(player);
        return staged.ok() && IronsTableExtraction.fresh(staged, menu.getSpellBookSlot().m_7993_()) && super.m_8010_(player);
    }

    @Inject(method = {"onTake", "m_142406_"}, at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void arsnspells$commitExtraction(final Player player, final ItemStack carried, final CallbackInfo ci) {
        final InscriptionTableMenu menu = arsnspells$menu();
        final IronsTableExtraction.Preview staged = menu == null ? null : IronsTableExtraction.staged(menu);
        if (staged == null || !staged.ok()) return;
        IronsTableExtraction.stage(menu, null);
        final Slot spellSlot = menu.getSpellBookSlot();
        final ItemStack replacement = IronsTableExtraction.commit(staged, spellSlot.m_7993_());
        // Cancelling skips the original take logic; a null replacement leaves the spell book slot
        // as it is.
        ci.cancel();
        if (replacement != null) spellSlot.m_5852_(replacement);
        menu.setSelectedSpell(-1);
        m_6654_();
    }
}
