// Stand-in for Minecraft's MobEffectCategory (1.21.1, Mojang names). Not Minecraft's code.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
