// Stand-in for Ars Nouveau's ManaRegenCalcEvent: posted when an entity's mana regeneration is worked out; listeners
// may change it. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public class ManaRegenCalcEvent extends LivingEvent {
    private double regen;

    public ManaRegenCalcEvent(LivingEntity entity, double regen) {
        super(entity);
        this.regen = regen;
    }

    public double getRegen() {
        return regen;
    }

    public void setRegen(double regen) {
        this.regen = regen;
    }
}
