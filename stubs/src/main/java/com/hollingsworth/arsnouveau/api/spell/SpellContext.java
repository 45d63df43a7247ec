// Stand-in for Ars Nouveau's SpellContext: one cast of a spell, with its caster, the index of the next
// part, a data tag, and the delay that parks it. A stand-in written from this mod's call sites; not Ars
// Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

import com.hollingsworth.arsnouveau.api.event.DelayedSpellEvent;
import com.hollingsworth.arsnouveau.api.spell.wrapped_caster.IWrappedCaster;
import com.hollingsworth.arsnouveau.api.spell.wrapped_caster.LivingCaster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class SpellContext {
    public enum CasterType {
        PLAYER("player"), LIVING_ENTITY("living_entity"), TURRET("turret");

        public final String id;

        CasterType(String id) {
            this.id = id;
        }
    }

    public CompoundTag tag = new CompoundTag();
    /** The block that cast the spell, if a block did. */
    @Nullable public BlockEntity castingTile;
    private final Spell spell;
    private final LivingEntity caster;
    private final IWrappedCaster wrappedCaster;
    private final ItemStack casterTool;
    private int currentIndex;
    private boolean canceled;
    @Nullable private DelayedSpellEvent delayedSpellEvent;

    public SpellContext(Spell spell, LivingEntity caster, IWrappedCaster wrappedCaster, ItemStack casterTool) {
        this.spell = spell;
        this.caster = caster;
        this.wrappedCaster = wrappedCaster;
        this.casterTool = casterTool;
    }

    public SpellContext(Level level, Spell spell, LivingEntity caster, IWrappedCaster wrappedCaster) {
        // The level argument is dropped here, where Ars Nouveau keeps it on the context.
        this(spell, caster, wrappedCaster, ItemStack.EMPTY);
    }

    public SpellContext(Level level, Spell spell, LivingEntity caster, IWrappedCaster wrappedCaster, ItemStack casterTool) {
        this(spell, caster, wrappedCaster, casterTool);
    }

    public static SpellContext fromEntity(Spell spell, LivingEntity caster, ItemStack casterTool) {
        return new SpellContext(spell, caster, LivingCaster.from(caster), casterTool);
    }

    public Spell getSpell() {
        return spell;
    }

    public LivingEntity getUnwrappedCaster() {
        return caster;
    }

    public IWrappedCaster getCaster() {
        return wrappedCaster;
    }

    /** The item the spell was cast from. */
    public ItemStack getCasterTool() {
        return casterTool;
    }

    /** The index of the next part to resolve. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean hasNextPart() {
        return currentIndex < spell.unsafeList().size();
    }

    /** The next part, moving the index past it. */
    public AbstractSpellPart nextPart() {
        return spell.unsafeList().get(currentIndex++);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /** Parks the rest of the spell until the delay resumes the resolver. */
    public void delay(DelayedSpellEvent event) {
        this.delayedSpellEvent = event;
    }

    public boolean isDelayed() {
        return delayedSpellEvent != null;
    }

    @Nullable
    public DelayedSpellEvent getDelayedSpellEvent() {
        return delayedSpellEvent;
    }

    /** Clears the delay so that resolving continues. */
    public void clearDelay() {
        this.delayedSpellEvent = null;
    }
}
