// Stand-in for Minecraft's StreamEncoder (1.21.1, Mojang names): writes one value to a buffer. Not Minecraft's code.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
