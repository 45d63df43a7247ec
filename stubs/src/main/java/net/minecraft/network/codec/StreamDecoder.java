// Stand-in for Minecraft's StreamDecoder (1.21.1, Mojang names): reads one value from a buffer. Not Minecraft's code.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
