// Stand-in for Minecraft's SoundSource (1.21.1, Mojang names): the volume slider a sound belongs to. Not
// Minecraft's code.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    BLOCKS
}
