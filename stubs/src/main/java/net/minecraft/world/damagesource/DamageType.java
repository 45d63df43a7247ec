// Stand-in for Minecraft's DamageType (1.21.1, Mojang names): a kind of damage, named by its message id. Not
// Minecraft's code.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
