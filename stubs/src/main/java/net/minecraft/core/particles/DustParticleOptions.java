// Stand-in for Minecraft's DustParticleOptions (1.21.1, Mojang names): a coloured dust particle. Not Minecraft's
// code.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public record DustParticleOptions(Vector3f color, float scale) implements ParticleOptions {
}
