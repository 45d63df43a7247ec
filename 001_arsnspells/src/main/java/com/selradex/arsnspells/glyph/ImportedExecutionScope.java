package com.selradex.arsnspells.glyph;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The execution scope inside which an Imported Rune's emission and its gameplay effects are heard.
 *
 * <p>A thread-local stack of frames binds a player to the route of the imported emission being
 * run, so an aura-payment bridge can tell an imported effect apart from an ordinary spell the
 * player cast at the same moment.
 *
 * <p>Nesting is frame-based: popping one frame leaves the frames beneath it untouched.
 */
public final class ImportedExecutionScope {

    /**
     * auraCharged starts false and is set only by recordAuraCharged, and only on an AURA_NATIVE
     * frame.
     */
    public static final class Frame {
        private final UUID player;
        private final GlyphRoute route;
        private boolean auraCharged;

        private Frame(UUID player, GlyphRoute route) {
            this.player = player;
            this.route = route;
        }

        public GlyphRoute route() {
            return route;
        }

        public boolean auraCharged() {
            return auraCharged;
        }
    }

    /**
     * Thread-local, so frames pushed on one thread never affect lookups on another.
     */
    private static final ThreadLocal<Deque<Frame>> ACTIVE =
        ThreadLocal.withInitial(ArrayDeque::new);

    private ImportedExecutionScope() {}

    /** Open a frame for an imported emission. Pair with {@link #pop}. */
    public static Frame push(UUID player, GlyphRoute route) {
        // A null route becomes MANA, so a frame never holds a null route and always makes aura
        // bridges stand down.
        Frame frame = new Frame(player, route == null ? GlyphRoute.MANA : route);
        ACTIVE.get().push(frame);
        return frame;
    }

    /** Close a frame. Also removes a frame that is not on top of the stack. */
    public static void pop(@Nullable Frame frame) {
        if (frame == null) {
            return;
        }
        Deque<Frame> stack = ACTIVE.get();
        if (stack.peek() == frame) {
            stack.pop();
        } else {
            // An out-of-order pop removes only this frame; frames above and below it stay.
            stack.remove(frame);
        }
        if (stack.isEmpty()) {
            // The thread-local is cleared once the stack empties, so no empty deque stays on the
            // thread.
            ACTIVE.remove();
        }
    }

    @Nullable
    public static Frame current(@Nullable Player player) {
        if (player == null) {
            return null;
        }
        // Iteration starts at the most recent push, so the innermost frame for the player wins.
        for (Frame frame : ACTIVE.get()) {
            if (frame.player.equals(player.m_20148_())) {
                return frame;
            }
        }
        return null;
    }

    /**
     * Whether an aura payment bridge must stand down: true inside a frame whose route is not
     * native aura. The native aura route IS entitled to an aura payment.
     */
    public static boolean suppressesNativeAura(@Nullable Player player) {
        Frame frame = current(player);
        // Outside any frame this is false, so ordinary casts are never suppressed.
        return frame != null && frame.route != GlyphRoute.AURA_NATIVE;
    }

    /**
     * Mark that the current native-aura frame charged aura. A no-op outside such a frame.
     */
    public static void recordAuraCharged(@Nullable Player player) {
        Frame frame = current(player);
        if (frame != null && frame.route == GlyphRoute.AURA_NATIVE) {
            frame.auraCharged = true;
        }
    }
}
