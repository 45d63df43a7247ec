package com.selradex.arsnspells.glyph.runtime;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * Per-thread marker for being inside an imported glyph invocation. Kept as a stack of invocation ids so
 * nested invocations are tracked separately.
 */
public final class GlyphInvocationScope {
    private static final ThreadLocal<Deque<UUID>> ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);

    private GlyphInvocationScope() {}

    public static boolean active() {
        return !ACTIVE.get().isEmpty();
    }

    public static void enter(UUID invocation) {
        ACTIVE.get().push(invocation);
    }

    public static void exit(UUID invocation) {
        Deque<UUID> stack = ACTIVE.get();
        // The usual exit pops the top. An out-of-order exit removes the first matching id wherever
        // it sits, and an unknown id changes nothing.
        if (!stack.isEmpty() && stack.peek().equals(invocation)) stack.pop();
        else stack.remove(invocation);
        // Drops this thread's entry once no invocation is active.
        if (stack.isEmpty()) ACTIVE.remove();
    }
}
