package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridges;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The registry of live child casts, holding at most one child per owner.
 */
public final class GlyphChildren {
    /**
     * Prefix of the casting slot tag a child cast occupies; each child gets its own numbered tag.
     */
    public static final String SLOT_PREFIX = "ars_n_spells_glyph#";

    /**
     * Counts every child ever registered, so each child gets a distinct slot tag for the life of
     * the process, e.g. "ars_n_spells_glyph#1", then "#2".
     */
    private static final AtomicLong ATTEMPTS = new AtomicLong();
    /**
     * Keyed by owner, so registering a second child for the same owner replaces the first in the
     * map without finishing it.
     */
    private static final Map<UUID, Child> BY_OWNER = new HashMap<>();

    /** The child currently being initiated, if any. */
    private static Child initiating;

    private GlyphChildren() {
    }

    public static Child register(GlyphInvocation invocation) {
        Child child = new Child(invocation);
        // Any earlier child of this owner drops out of the map here; finish and sessionClosed
        // still handle it through their own references.
        BY_OWNER.put(child.owner, child);
        return child;
    }

    public static Child of(UUID owner) {
        return BY_OWNER.get(owner);
    }

    public static void initiating(Child child) {
        initiating = child;
    }

    /**
     * Resolves a native cast to its child: the child being initiated for this owner and spell, or
     * else the owner's started child whose spell and casting slot both match. Returns null otherwise.
     */
    public static Child forNativeCast(UUID owner, ResourceLocation spell, String castingSlot) {
        // The child being initiated matches on owner and spell alone; a registered child must also
        // be started and carry the same slot tag.
        Child starting = initiating;
        if (starting != null && starting.owner.equals(owner) && starting.spell.equals(spell)) {
            return starting;
        }
        Child child = BY_OWNER.get(owner);
        return child != null && child.started && child.spell.equals(spell) && child.slotTag.equals(castingSlot)
                ? child : null;
    }

    public static boolean busy(UUID owner) {
        return BY_OWNER.containsKey(owner);
    }

    /** Ends a child exactly once, recording a receipt and resuming or cancelling its continuation. */
    public static void finish(Child child, boolean completed, MinecraftServer server) {
        if (child.finished) {
            return;
        }
        child.finished = true;
        receipt(child, completed ? "completed"
                : child.effects > 0 ? "interrupted_after_effect" : "cancelled_before_effect");
        // Only removes the mapping if it still points at this child, so a newer child registered
        // for the same owner stays.
        if (BY_OWNER.get(child.owner) == child) {
            BY_OWNER.remove(child.owner);
        }
        GlyphCastSession session = GlyphSessions.byId(child.sessionId);
        // Unpaid cost is released before the tail is resumed or cancelled.
        child.invocation.payment().releaseIfUnpaid();
        // The tail resumes only for a completed child with a server and a live session; every
        // other case cancels it.
        if (completed && server != null && session != null) {
            child.invocation.continuation().resume(session);
        } else {
            child.invocation.continuation().cancel();
        }
        if (session != null) {
            GlyphCastSession.Occurrence occurrence = session.occurrence(child.recipeIndex);
            if (occurrence != null) {
                occurrence.childPending = false;
            }
            GlyphSessions.maybeClose(session);
        }
    }

    /** Tears down every child of a session that closed. */
    static void sessionClosed(GlyphCastSession session) {
        // Collected first, because removing from the map while iterating its values would throw
        // ConcurrentModificationException.
        List<Child> stale = new ArrayList<>();
        for (Child child : BY_OWNER.values()) {
            if (child.sessionId.equals(session.id())) {
                stale.add(child);
            }
        }
        for (Child child : stale) {
            BY_OWNER.remove(child.owner);
            // A child already finished through finish() was recorded there, so it gets no second
            // receipt; cancelling its continuation again returns early once it is resumed or
            // cancelled.
            if (!child.finished) {
                receipt(child, "session_closed " + session.closeReason());
            }
            child.finished = true;
            child.invocation.continuation().cancel();
            // Only a started child has a native cast to stop.
            if (child.started) {
                IronGlyphBridges.get().cancelChildCast(child.invocation.caster(), child.spell, child.slotTag);
            }
        }
    }

    private static void receipt(Child child, String outcome) {
        ServerPlayer player = child.invocation.caster();
        // Without a caster there is no receipt.
        if (player == null) {
            return;
        }
        GlyphInvocation invocation = child.invocation;
        // Paid reads "nothing" until an effect starts; the count suffix appears only from two
        // invocations on, e.g. "completed (3 invocations)".
        GlyphSessions.record(player, new GlyphSessions.CastRecord(
                child.spell, invocation.definition().level(), invocation.augmentedLevel(),
                invocation.nativeLevel(), child.lastLevel,
                child.effects == 0 ? "nothing" : child.paid,
                outcome + (child.effects > 1 ? " (" + child.effects + " invocations)" : ""),
                "child", player.m_9236_().m_46467_()));
    }

    public static List<Child> all() {
        // A copy, so callers can finish or forget children while iterating.
        return new ArrayList<>(BY_OWNER.values());
    }

    /** Drops any child of owner and cancels its continuation without recording a receipt. */
    public static void forget(UUID owner) {
        Child child = BY_OWNER.remove(owner);
        if (child != null) {
            child.finished = true;
            child.invocation.continuation().cancel();
        }
    }

    public static final class Child {
        public final UUID owner;
        public final UUID sessionId;
        public final int recipeIndex;
        public final ResourceLocation spell;
        public final GlyphInvocation invocation;
        public final String slotTag;
        /** True once the native cast has begun. */
        public boolean started;
        public boolean effectReached;
        public boolean completed;
        public boolean finished;
        public int waitTicks;
        /** Number of effect invocations started; one cast may fire several times. */
        public int effects;
        /** What was spent, for the receipt, accumulated across every invocation. */
        public String paid = "nothing";
        /** The level of the most recent invocation. */
        public int lastLevel = -1;

        public void effectStarted(String costDescription, int irons) {
            effects++;
            // Costs are joined with ", "; past 160 characters the text collapses to e.g. "7
            // payments, last X", and later calls append to that summary.
            paid = effects == 1 ? costDescription : paid + ", " + costDescription;
            if (paid.length() > 160) {
                paid = effects + " payments, last " + costDescription;
            }
            lastLevel = irons;
        }

        public Consumer<Child> pendingStart;

        Child(GlyphInvocation invocation) {
            this.owner = invocation.caster().m_20148_();
            this.sessionId = invocation.sessionId();
            this.recipeIndex = invocation.recipeIndex();
            this.spell = invocation.definition().spell();
            this.invocation = invocation;
            this.slotTag = SLOT_PREFIX + ATTEMPTS.incrementAndGet();
        }
    }
}
