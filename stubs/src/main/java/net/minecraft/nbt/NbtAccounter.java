// Stand-in for Minecraft's NbtAccounter (1.21.1, Mojang names): the byte budget of an NBT read. This stand-in
// only carries the limit. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public long getQuota() {
        return quota;
    }
}
