// Stand-in for Minecraft's ParticleOptions (1.21.1, Mojang names): a particle kind with its settings. Not
// Minecraft's code.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
