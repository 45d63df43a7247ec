// Stand-in for Minecraft's StreamMemberEncoder (1.21.1, Mojang names): a value's own write method, taking the
// buffer. Not Minecraft's code.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
