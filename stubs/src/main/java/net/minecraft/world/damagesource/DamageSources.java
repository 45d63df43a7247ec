// Stand-in for Minecraft's DamageSources (1.21.1, Mojang names): makes the common damage sources. The damage kinds
// are loose holders here (the game reads them from a data registry). Written from this mod's call sites; not
// Minecraft's code.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

public class DamageSources {
    private final DamageSource generic = source("generic");
    private final DamageSource magic = source("magic");

    private static DamageSource source(String msgId) {
        return new DamageSource(Holder.direct(new DamageType(msgId, 0.0F)));
    }

    public DamageSource generic() {
        return generic;
    }

    public DamageSource magic() {
        return magic;
    }

    public DamageSource indirectMagic(Entity source, Entity cause) {
        return new DamageSource(Holder.direct(new DamageType("indirectMagic", 0.0F)), source, cause);
    }

}
