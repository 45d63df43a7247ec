/*
 * Holds one pinned carrier stack per thread, so drawing code deep in Iron's UI can tell which
 * carrier's entry a proxy slot belongs to; callers pin before drawing and unpin after.
 */
package com.selradex.arsnspells.client.icons;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The carrier whose spells Iron's UI is drawing on this thread, so a proxy slot shows that carrier's entry; null
 * while none is pinned, and the proxy's entry is then found among the player's books.
 */
public final class CarrierRenderContext {
    private static final ThreadLocal<ItemStack> CURRENT = new ThreadLocal<>();

    private CarrierRenderContext() {}

    @Nullable
    public static ItemStack current() {
        return CURRENT.get();
    }

    /** Pins the stack whose spells Iron's UI starts drawing. */
    public static void pin(ItemStack stack) {
        CURRENT.set(stack);
    }

    /** Unpins it once they are drawn. */
    public static void unpin() {
        // remove drops this thread's entry entirely, and current() then returns null.
        CURRENT.remove();
    }
}
