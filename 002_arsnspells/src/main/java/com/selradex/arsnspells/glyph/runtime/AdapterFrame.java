package com.selradex.arsnspells.glyph.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Per-thread context an adapter supplies to the calls it makes. Kept as a stack rather than a single
 * slot, so nested calls see the innermost frame.
 */
public final class AdapterFrame {
    /**
     * One stack per thread, so a frame pushed on one thread is never visible from another.
     */
    private static final ThreadLocal<Deque<AdapterFrame>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public final Entity caster;
    @Nullable public final HitResult raycast;
    @Nullable public final BlockHitResult targetBlock;
    public final boolean capture;
    /** Entities spawned under this frame. */
    public final List<Entity> spawned = new ArrayList<>();

    public AdapterFrame(Entity caster, @Nullable HitResult raycast,
                        @Nullable BlockHitResult targetBlock, boolean capture) {
        this.caster = caster;
        this.raycast = raycast;
        this.targetBlock = targetBlock;
        this.capture = capture;
    }

    @Nullable
    public static AdapterFrame current() {
        return STACK.get().peek();
    }

    /** The frame for {@code caster}, only when the top of the stack belongs to them. */
    @Nullable
    public static AdapterFrame forCaster(Entity caster) {
        AdapterFrame top = current();
        // Compares by identity and looks only at the top. A frame for this caster lower in the
        // stack is not returned while another caster's frame is on top.
        return top != null && top.caster == caster ? top : null;
    }

    public static <T> T call(AdapterFrame frame, Supplier<T> body) {
        Deque<AdapterFrame> stack = STACK.get();
        // Popping in finally keeps the stack balanced even when body throws. Removing the empty
        // deque drops this thread's entry entirely.
        stack.push(frame);
        try {
            return body.get();
        } finally {
            stack.pop();
            if (stack.isEmpty()) STACK.remove();
        }
    }

    /**
     * Adapts a Runnable to call() by returning null.
     */
    public static void run(AdapterFrame frame, Runnable body) {
        call(frame, () -> {
            body.run();
            return null;
        });
    }
}
