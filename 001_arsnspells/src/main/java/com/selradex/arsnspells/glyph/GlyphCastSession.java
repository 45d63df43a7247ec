package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.contract.CastAttempt;
import com.selradex.arsnspells.contract.CostQuote;
import com.selradex.arsnspells.contract.CostRules;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * The state of one admitted cast that carries imported glyphs.
 */
public final class GlyphCastSession {

    /** Whether imports may enter this session. */
    public enum State { OPEN, CLOSED }

    /** One imported part and everything fixed about it before it resolves. */
    public static final class Occurrence {
        public final int index;
        public final ImportedGlyphDefinition definition;
        public final int augmentedLevel;
        public final int nativeLevel;

        /**
         * Package-private state is filled in by admission and changed as the part resolves.
         */
        CastAttempt reservation;
        CostQuote quote;
        GlyphRoute route = GlyphRoute.MANA;
        /** The route the reservation was admitted under; {@code null} for free casts. */
        GlyphRoute admittedRoute;
        UUID lpLeg;
        double lpReserved;
        boolean deathPenalty;
        boolean redeemed;
        int emissions;
        boolean childPending;

        Occurrence(int index, ImportedGlyphDefinition definition, int augmentedLevel, int nativeLevel) {
            this.index = index;
            this.definition = definition;
            this.augmentedLevel = augmentedLevel;
            this.nativeLevel = nativeLevel;
        }

        /** Whether this part's fire has left the barrel, and so can no longer be cancelled. */
        public boolean redeemed() {
            return redeemed;
        }

        /** How many times this part has fired in the session. */
        public int emissions() {
            return emissions;
        }

        /** What this occurrence last cost to fire. */
        public CostQuote quote() {
            return quote;
        }

        /** The outstanding reservation against this occurrence's quote, if any. */
        public CastAttempt reservation() {
            return reservation;
        }

        /** The route this occurrence currently settles through. */
        public GlyphRoute route() {
            return route;
        }

        /** The route it was admitted under. */
        public GlyphRoute admittedRoute() {
            return admittedRoute;
        }

        /** The bridge-owned leg of an LP payment, if this glyph settles in LP. */
        public UUID lpLeg() {
            return lpLeg;
        }

        /** Whether a fire is paid for and still owes the caster a cast. A redeemed occurrence holds nothing. */
        boolean holding() {
            if (redeemed) {
                return false;
            }
            // A redeemed part never holds, even if its reservation is still open or an LP leg
            // remains.
            return (reservation != null && !reservation.state().isTerminal()) || lpLeg != null;
        }

        /** Whether this part's child cast has not yet come back. */
        public boolean childPending() {
            return childPending;
        }
    }

    final UUID id;
    final UUID owner;
    /**
     * The player is held weakly, so an open session does not keep a departed player in memory; the
     * UUID stays for lookup.
     */
    final WeakReference<ServerPlayer> ownerRef;
    final ResourceKey<Level> dimension;
    final long createdTick;
    final long lifetimeTicks;
    /**
     * This field is not final, unlike the creation tick. It starts at created + lifetime: created
     * at 1000 with a lifetime of 200, it expires at 1200.
     */
    long expiresTick;
    final CostRules rules;
    final int mappingGeneration;
    final GlyphInvocationBudget budget;

    final Map<Integer, Occurrence> occurrences = new LinkedHashMap<>();
    /** Spell ids started inside this session. */
    final Set<ResourceLocation> started = new HashSet<>();
    State state = State.OPEN;
    boolean rootCommitted;
    /** Whether the host spell has finished. */
    boolean rootFinished;
    int pending;
    /** Why the session closed — internal forensics, never shown to the caster. */
    String closeReason = "";

    GlyphCastSession(ServerPlayer owner, ResourceKey<Level> dimension,
            long createdTick, long lifetimeTicks,
            CostRules rules, int mappingGeneration,
            GlyphInvocationBudget budget) {
        // A random id per session; admission also uses it in each part's ledger key.
        this.id = UUID.randomUUID();
        this.owner = owner.m_20148_();
        this.ownerRef = new WeakReference<>(owner);
        this.dimension = dimension;
        this.createdTick = createdTick;
        this.lifetimeTicks = lifetimeTicks;
        this.expiresTick = createdTick + lifetimeTicks;
        this.rules = rules;
        this.mappingGeneration = mappingGeneration;
        this.budget = budget;
    }

    /** The id this session was opened under. */
    public UUID id() {
        return id;
    }

    /** The player it speaks for. */
    public UUID owner() {
        return owner;
    }

    /** The dimension the session was opened in. */
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** Where this session stands. */
    public State state() {
        return state;
    }

    /** The frozen cost-rule snapshot every part of it is charged against. */
    public CostRules rules() {
        return rules;
    }

    /** The per-cast budget its foreign emissions draw from. */
    public GlyphInvocationBudget budget() {
        return budget;
    }

    /** Whether the wand has committed its root. */
    public boolean rootCommitted() {
        return rootCommitted;
    }

    /** When this session expires. */
    public long expiresTick() {
        return expiresTick;
    }

    /** The session's lifetime in ticks. */
    public long lifetimeTicks() {
        return lifetimeTicks;
    }

    /** Why this session is closed (empty while it is open). */
    public String closeReason() {
        return closeReason;
    }

    /** Every imported part the session has admitted, keyed by recipe index. */
    public Map<Integer, Occurrence> occurrences() {
        // This is a read-only view, so it still reflects later changes to the occurrences.
        return Collections.unmodifiableMap(occurrences);
    }

    /** The occurrence at a recipe index, if that part was imported. */
    public Occurrence occurrence(int recipeIndex) {
        return occurrences.get(recipeIndex);
    }

    /** Whether any part still owes the cast a fire or an answer. */
    boolean hasPendingWork() {
        for (Occurrence occurrence : occurrences.values()) {
            // Work is pending while a child is outstanding or while any part still holds payment.
            if (occurrence.childPending || occurrence.holding()) {
                return true;
            }
        }
        return false;
    }

    /** Whether an asynchronous child has not yet answered. */
    boolean childPending() {
        for (Occurrence occurrence : occurrences.values()) {
            if (occurrence.childPending) {
                return true;
            }
        }
        return false;
    }

    /** The live call count. */
    public int pending() {
        return pending;
    }

    /** Whether the host spell has returned. */
    public boolean rootFinished() {
        return rootFinished;
    }

    /** Whether a child cast of this spell is still pending in this session. */
    boolean childPendingFor(ResourceLocation spell) {
        for (Occurrence occurrence : occurrences.values()) {
            // Matching is by spell id, so any occurrence of that spell makes it count as pending.
            if (occurrence.childPending && occurrence.definition.spell().equals(spell)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a part of this spell has started inside the session. */
    public boolean started(ResourceLocation spell) {
        return started.contains(spell);
    }
}
