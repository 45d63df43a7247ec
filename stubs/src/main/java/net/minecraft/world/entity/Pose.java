// Stand-in for Minecraft's Pose (1.21.1, Mojang names). Not Minecraft's code.
package net.minecraft.world.entity;

/**
 * Fewer poses than Minecraft's, so every ordinal after CROUCHING differs from the game's.
 */
public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    CROUCHING,
    DYING
}
