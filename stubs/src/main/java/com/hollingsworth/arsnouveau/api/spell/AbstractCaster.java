// Stand-in for Ars Nouveau's AbstractCaster: the spell a caster item (a spell book) holds, saved on the stack. A
// caster is a value: setting a spell gives a new caster. A stand-in written from this mod's call sites; not Ars
// Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCaster<T extends AbstractCaster<T>> {
    private final Spell spell;

    protected AbstractCaster(Spell spell) {
        this.spell = spell;
    }

    public Spell getSpell() {
        return spell;
    }

    public String getSpellName() {
        return spell.name();
    }

    /** A caster like this one that holds {@code spell}. */
    public abstract T setSpell(Spell spell);

    /** Casts the held spell as the caster item's use does: it resolves from the entity with the item in its hand. */
    public void castSpell(Level level, LivingEntity entity, InteractionHand hand, @Nullable Component invalidMessage) {
        castSpell(level, entity, hand, invalidMessage, spell);
    }

    /** Casts the given spell as if this caster held it. */
    public void castSpell(Level level, LivingEntity entity, InteractionHand hand, @Nullable Component invalidMessage,
                          Spell spell) {
        ItemStack stack = entity.getItemInHand(hand);
        // The invalidMessage argument is ignored here, where Ars Nouveau shows it to the caster
        // when the spell cannot be cast.
        new SpellResolver(SpellContext.fromEntity(spell, entity, stack)).onCast(stack, level);
    }

    /** The selected spell slot; this stand-in's casters hold one spell, in slot 0. */
    public int getCurrentSlot() {
        return 0;
    }

    /** Stores this caster, with its spell, on the stack. */
    public void saveToStack(ItemStack stack) {
        stack.set(SpellCasterRegistry.SPELL_CASTER, this);
    }
}
