// Stand-in for Minecraft's NbtAccounter (1.21.1, Mojang names): the byte budget of an NBT read. This stand-in
// reads without a budget. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.nbt;

public final class NbtAccounter {
    private static final NbtAccounter UNLIMITED = new NbtAccounter();

    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return UNLIMITED;
    }
}
