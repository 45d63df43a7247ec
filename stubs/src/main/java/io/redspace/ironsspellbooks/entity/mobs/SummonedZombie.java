// Stand-in for Iron's Spells' SummonedZombie: a zombie a spell raised for its summoner, who owns it. A stand-in
// written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.entity.mobs;

import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

public class SummonedZombie extends Zombie implements IMagicSummon {
    public static final EntityType<SummonedZombie> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            "irons_spellbooks:summoned_zombie", EntityType.Builder.<SummonedZombie>createNothing(MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).build("summoned_zombie"));

    /** Raised for the owner, who keeps it among its summons. */
    public SummonedZombie(Level level, LivingEntity owner, boolean playRiseAnimation) {
        // playRiseAnimation is ignored here; in Iron's it makes the zombie climb out of the
        // ground.
        super(TYPE, level);
        SummonManager.addSummon(owner, this);
    }
}
