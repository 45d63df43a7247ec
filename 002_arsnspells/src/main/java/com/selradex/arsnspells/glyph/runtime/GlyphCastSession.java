package com.selradex.arsnspells.glyph.runtime;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.selradex.arsnspells.contract.CostRules;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * State of one root Ars cast that spends imported glyphs: its tokens and their payments, its emission
 * budget and a short log.
 */
public final class GlyphCastSession {
    /**
     * One token per root index. A token is prepaid only while its reservation exists and is not
     * closed.
     */
    public static final class Token {
        final int rootIndex;
        final ImportedGlyphKey key;
        @Nullable GlyphPayments.Reservation reservation;
        int executions;
        int effectiveLevel;
        int nativeLevel;

        Token(int rootIndex, ImportedGlyphKey key) {
            this.rootIndex = rootIndex;
            this.key = key;
        }

        public int executions() { return executions; }
        public boolean prepaid() { return reservation != null && !reservation.closed(); }
    }

    final UUID id = UUID.randomUUID();
    final UUID owner;
    /** Weak so a session does not keep a player alive. */
    final WeakReference<ServerPlayer> ownerRef;
    final ResourceKey<Level> dimension;
    final Spell rootSpell;
    final CostRules rules;
    final int behaviorGeneration;
    final long createdTick;
    final long lifetimeTicks;
    long expiresTick;
    /** rootIndex → token. */
    final Map<Integer, Token> tokens = new LinkedHashMap<>();
    final Set<ResourceLocation> started = new LinkedHashSet<>();
    final Deque<String> log = new ArrayDeque<>();
    int emissions;
    /** Emissions reserved but not yet consumed or released. {@link #emissions} counts only consumed ones. */
    int pendingEmissions;
    final int emissionLimit;
    int pending;
    boolean launched;
    boolean rootFinished;
    boolean closed;
    @Nullable GlyphOutcome lastOutcome;

    GlyphCastSession(ServerPlayer owner, Spell rootSpell, CostRules rules,
                     int behaviorGeneration, long createdTick, long lifetimeTicks, int emissionLimit) {
        // A limit of zero or below becomes 1, so at least one emission can always be reserved.
        this.emissionLimit = Math.max(1, emissionLimit);
        this.owner = owner.getUUID();
        this.ownerRef = new WeakReference<>(owner);
        // Captured at creation. casterRefusal refuses any request made from a different dimension.
        this.dimension = owner.level().dimension();
        this.rootSpell = rootSpell;
        this.rules = rules;
        this.behaviorGeneration = behaviorGeneration;
        this.createdTick = createdTick;
        this.lifetimeTicks = lifetimeTicks;
        // Not final, unlike createdTick, so the expiry can move after creation.
        this.expiresTick = createdTick + lifetimeTicks;
    }

    public UUID id() { return id; }
    @Nullable public ServerPlayer ownerEntity() {
        ServerPlayer player = ownerRef.get();
        // A cleared reference, a removed player and a disconnected player all read as null.
        return player == null || player.isRemoved() || player.hasDisconnected() ? null : player;
    }
    /** True once the caster is gone. */
    boolean ownerGone() { return ownerEntity() == null; }
    public UUID owner() { return owner; }
    public int emissions() { return emissions; }
    public long lifetimeTicks() { return lifetimeTicks; }
    public boolean started(ResourceLocation spellId) { return started.contains(spellId); }
    /** True while any token still holds an open reservation. */
    boolean holding() {
        for (Token token : tokens.values()) {
            if (token.prepaid()) return true;
        }
        return false;
    }
    public int pending() { return pending; }

    public int pendingEmissions() { return pendingEmissions; }

    /** The session's limit, lowered to {@code current} when that is smaller, and at least one. */
    int emissionLimit(int current) { return Math.max(1, Math.min(emissionLimit, current)); }

    /** Reserves one emission, counting reserved ones against the limit too. */
    boolean tryReserveEmission(int currentLimit) {
        // Reserved emissions count against the limit too. Example: session limit 4, current limit
        // 3, 2 consumed and 1 pending gives 3 ≥ 3, so the reservation is refused.
        if (emissions + pendingEmissions >= emissionLimit(currentLimit)) return false;
        pendingEmissions++;
        return true;
    }

    void consumeEmission() {
        // The guard keeps pendingEmissions from going negative, and emissions still increments
        // when nothing was reserved.
        if (pendingEmissions > 0) pendingEmissions--;
        emissions++;
    }

    void releaseEmission() {
        if (pendingEmissions > 0) pendingEmissions--;
    }

    public boolean closed() { return closed; }
    @Nullable public GlyphOutcome lastOutcome() { return lastOutcome; }
    /**
     * Returns a copy, so callers cannot change the token map.
     */
    public List<Token> tokens() { return new ArrayList<>(tokens.values()); }

    public List<GlyphPayments.Reservation> heldReservations() {
        List<GlyphPayments.Reservation> held = new ArrayList<>();
        for (Token token : tokens.values()) {
            if (token.prepaid()) held.add(token.reservation);
        }
        return held;
    }

    /** Appends a line, keeping only the most recent 32. */
    void record(String line) {
        // Drops the oldest line once 32 are held.
        if (log.size() >= 32) log.removeFirst();
        log.addLast(line);
    }

    public List<String> log() {
        return List.copyOf(log);
    }
}
