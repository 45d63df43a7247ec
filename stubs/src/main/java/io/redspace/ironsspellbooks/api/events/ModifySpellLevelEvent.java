// Stand-in for Iron's Spells' ModifySpellLevelEvent: posted on the game bus when the level a caster casts a spell at
// is worked out; listeners may add levels. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class ModifySpellLevelEvent extends Event {
    /**
     * Kept but never returned here, unlike Iron's Spells' event, which gives it through getSpell.
     */
    private final AbstractSpell spell;
    private final LivingEntity entity;
    private int level;

    public ModifySpellLevelEvent(AbstractSpell spell, LivingEntity entity, int level) {
        this.spell = spell;
        this.entity = entity;
        this.level = level;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public int getLevel() {
        return level;
    }

    public void addLevels(int levels) {
        level += levels;
    }
}
