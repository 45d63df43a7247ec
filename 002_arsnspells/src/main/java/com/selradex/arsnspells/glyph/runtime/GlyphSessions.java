package com.selradex.arsnspells.glyph.runtime;

import com.hollingsworth.arsnouveau.api.ANFakePlayer;
import com.hollingsworth.arsnouveau.api.event.SpellCastEvent;
import com.hollingsworth.arsnouveau.api.event.SpellResolveEvent;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.wrapped_caster.IWrappedCaster;
import com.hollingsworth.arsnouveau.common.entity.EntityProjectileSpell;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.selradex.arsnspells.casting.ArsCastPayments;
import com.selradex.arsnspells.casting.CastLedger;
import com.selradex.arsnspells.casting.PaymentMessages;
import com.selradex.arsnspells.casting.QuoteService;
import com.selradex.arsnspells.contract.CarrierPolicy;
import com.selradex.arsnspells.contract.CostQuote;
import com.selradex.arsnspells.contract.CostRules;
import com.selradex.arsnspells.contract.ResourceAmount;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.IronGlyphBridge;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.util.CrossCastTrace;
import com.selradex.arsnspells.util.LogPrivacy;
import com.selradex.arsnspells.util.LogThrottle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The owner of every session and every placed carrier. All lifecycle happens here, in one place, so there is exactly one
 * explanation for "when does this close".
 *
 * <p>Sessions are identified by a UUID written into the cast's root {@code SpellContext} tag ({@link #TAG}), so any
 * context carrying that tag finds its session with one lookup. Pending work is tracked by registrations: carrier
 * projectiles by entity UUID, delayed contexts, and continuations.
 *
 * <p>One session may fund several occurrence tokens, so a multi-glyph cast is admitted and refused as a <em>unit</em>:
 * every occurrence is quoted and reserved up front, and any shortfall releases the reservations already made.
 */
@EventBusSubscriber(modid = "ars_n_spells")
public final class GlyphSessions {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlyphSessions.class);

    /** Root {@code SpellContext} tag carrying the session UUID. */
    public static final String TAG = "ars_n_spells:glyph_session";

    /** Lower bound on a session's lifetime. */
    public static final long MAX_SESSION_TICKS = 90 * 20L;

    /** Hard ceiling on any session's lifetime, measured from admission. */
    public static final long MAX_LIFETIME_TICKS = 10 * 60 * 20L;

    /** How far past the projectile lifespan the session may run before it is declared lost. */
    public static final long LIFETIME_MARGIN_TICKS = 15 * 20L;

    /** Maximum concurrent continuations (held + running) per player. */
    public static final int MAX_CONTINUATIONS_PER_PLAYER = 16;

    private static final Map<UUID, GlyphCastSession> SESSIONS = new LinkedHashMap<>();

    /** Bounded FIFO of sessions closed by the lifetime bound, mapped to their owner. */
    static final int EXPIRED_HISTORY = 1024;
    /**
     * Insertion-ordered, so once more than EXPIRED_HISTORY entries exist the oldest is dropped;
     * expiredFor then answers false for that session.
     */
    private static final Map<UUID, UUID> EXPIRED = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, UUID> eldest) { return size() > EXPIRED_HISTORY; }
    };
    /** Placed carrier entity UUID → owning session. */
    private static final Map<UUID, UUID> CARRIERS = new HashMap<>();
    /** {@code SpellContext} pending as a delay → its session. Weak so an abandoned context cannot leak us. */
    private static final Map<SpellContext, UUID> DELAYED = new WeakHashMap<>();
    /** Root context → session, for marking the root launched and finished. */
    private static final Map<SpellContext, UUID> ROOTS = new WeakHashMap<>();
    /**
     * Plain set; lookups by session or player scan it linearly.
     */
    private static final Set<GlyphContinuation> CONTINUATIONS = new HashSet<>();
    /** Bounded outcome history per player. */
    private static final Map<UUID, Deque<OutcomeRecord>> OUTCOMES = new HashMap<>();

    public static final int OUTCOME_HISTORY = 16;

    static final String ANIMUS = "animus";
    static final String LIFETIME_BOUND = "lifetime bound reached";

    public record OutcomeRecord(ResourceLocation spell, int level, GlyphOutcome outcome, String detail, long gameTime) {}

    private GlyphSessions() {}

    // ---- identity ----------------------------------------------------------

    @Nullable
    public static GlyphCastSession of(SpellContext context) {
        // A context without the session tag never has a session.
        if (context == null || context.tag == null || !context.tag.hasUUID(TAG)) return null;
        GlyphCastSession session = SESSIONS.get(context.tag.getUUID(TAG));
        // close() sets closed before removing the session and cancels continuations in between.
        // Checking closed makes lookups return null during that window too.
        return session == null || session.closed ? null : session;
    }

    public static List<GlyphCastSession> forPlayer(UUID player) {
        List<GlyphCastSession> out = new ArrayList<>();
        for (GlyphCastSession session : SESSIONS.values()) {
            // Closed sessions are skipped, so callers only see open ones.
            if (session.owner.equals(player) && !session.closed) out.add(session);
        }
        return out;
    }

    /** Open sessions across every player. */
    public static int activeCount() { return SESSIONS.size(); }

    // ---- admission ---------------------------------------------------------

    /** Sessions of this player that still hold a reservation or have a continuation registered. */
    public static int activeFor(UUID player) {
        int count = 0;
        for (GlyphCastSession session : forPlayer(player)) {
            // Open sessions whose holds were released and that have no continuation do not count
            // toward the limit.
            if (session.holding() || continuing(session)) count++;
        }
        return count;
    }

    private static boolean continuing(GlyphCastSession session) {
        for (GlyphContinuation continuation : CONTINUATIONS) {
            if (continuation.session == session) return true;
        }
        return false;
    }

    // ---- superseding -------------------------------------------------------

    /** Whether a continuation for this player's spell is still in flight. */
    public static boolean continuing(UUID player, ResourceLocation spell) {
        for (GlyphContinuation continuation : CONTINUATIONS) {
            // Matches by owner and Iron spell id, across all of that player's sessions.
            if (continuation.session.owner.equals(player) && continuation.request.key().ironSpellId().equals(spell)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A fresh cast of the same spell supersedes it, so every outstanding hold this player has for that spell is released
     * before quoting again.
     */
    static void releaseHoldsFor(ServerPlayer player, ResourceLocation spell) {
        for (GlyphCastSession session : forPlayer(player.getUUID())) {
            for (GlyphCastSession.Token token : session.tokens.values()) {
                // Nulling the reservation keeps close() from releasing the same hold a second
                // time.
                if (token.prepaid() && token.key.ironSpellId().equals(spell)) {
                    GlyphPayments.release(token.reservation);
                    token.reservation = null;
                    session.record("released its hold on " + spell + " for a newer cast");
                }
            }
        }
    }

    /** The session's hard ceiling, from the projectile lifespan, bounded by {@link #lifetimeFor}. */
    public static long lifetimeTicks() {
        int seconds;
        try {
            seconds = MethodProjectile.INSTANCE.getProjectileLifespan();
        } catch (RuntimeException unavailable) {
            // With this fallback, lifetimeFor yields the 1800-tick floor.
            seconds = 60; // fallback when the lifespan cannot be read
        }
        return lifetimeFor(seconds);
    }

    public static long lifetimeFor(long projectileSeconds) {
        // Worked numbers: 60 s gives 1200 + 300 = 1500, raised to the 1800 floor. 500 s gives
        // 10300. 600 s gives 12300, cut to the 12000 ceiling. A negative lifespan counts as 0 and
        // yields 1800.
        long flight = Math.max(0L, projectileSeconds) * 20L;
        return Math.min(MAX_LIFETIME_TICKS, Math.max(MAX_SESSION_TICKS, flight + LIFETIME_MARGIN_TICKS));
    }

    /** Whether this context belongs to a session of this player that the lifetime bound closed. */
    public static boolean expiredFor(SpellContext context, UUID player) {
        if (context == null || context.tag == null || !context.tag.hasUUID(TAG)) return false;
        // False when the entry was evicted from EXPIRED or belongs to another player.
        return player.equals(EXPIRED.get(context.tag.getUUID(TAG)));
    }

    /** Test seam: make every session of this player expire on the next check. */
    public static void expireForTesting(UUID player) {
        for (GlyphCastSession session : SESSIONS.values()) {
            // expiresTick 0 is never after the current game time, so the next tick check closes
            // the session.
            if (session.owner.equals(player)) session.expiresTick = 0L;
        }
    }

    /**
     * The casters supported, named exactly: real server players casting as a player or living entity. Automation fake
     * players, block casters, and other wrappers are refused.
     */
    @Nullable
    public static ServerPlayer supportedCaster(SpellContext context) {
        if (context == null) return null;
        LivingEntity caster = context.getUnwrappedCaster();
        if (!(caster instanceof ServerPlayer player)) return null;
        // A non-null castingTile marks a block cast, which is refused even with a player as the
        // unwrapped caster.
        if (isAutomation(caster) || context.castingTile != null) return null;
        IWrappedCaster wrapped = context.getCaster();
        if (wrapped == null) return null;
        SpellContext.CasterType type = wrapped.getCasterType();
        // Only PLAYER and LIVING_ENTITY caster types pass; every other wrapper is refused.
        if (type != SpellContext.CasterType.PLAYER && type != SpellContext.CasterType.LIVING_ENTITY) return null;
        return player;
    }

    /** NeoForge and Ars each have their own fake player class. */
    public static boolean isAutomation(@Nullable Entity entity) {
        return entity instanceof FakePlayer || entity instanceof ANFakePlayer;
    }

    /** One occurrence: where it stands in the recipe, the effect, and its level after augments. */
    record Occurrence(int index, ImportedIronEffect effect, int effectiveLevel) {}

    /** Every imported Iron occurrence in the recipe, in order. The caster may be null. */
    static List<Occurrence> occurrences(Spell spell, @Nullable LivingEntity caster) {
        List<Occurrence> out = new ArrayList<>();
        List<AbstractSpellPart> recipe = spell.unsafeList();
        for (int i = 0; i < recipe.size(); i++) {
            if (!(recipe.get(i) instanceof ImportedIronEffect effect)) continue;
            out.add(new Occurrence(i, effect, effectiveLevel(effect,
                    spell.getBuffsAtIndex(i, caster, AugmentAmplify.INSTANCE),
                    spell.getBuffsAtIndex(i, caster, AugmentDampen.INSTANCE))));
        }
        return out;
    }

    /** The level this occurrence runs at: base level shifted by augments, with the entry's minimum and no upper clamp. */
    public static int effectiveLevel(ImportedIronEffect effect, int amplify, int dampen) {
        int base = effect.key().baseLevel();
        // Integer.MAX_VALUE means no upper clamp here; levels above the live maximum are refused
        // separately by requestedAboveMax.
        return GlyphArithmetic.effectiveLevel(base, effect.entry().minLevel(), Integer.MAX_VALUE, amplify, dampen);
    }

    /** True when the level is above the entry's live maximum; such casts are refused, never clamped. */
    public static boolean requestedAboveMax(ImportedIronEffect effect, int level) {
        return level > GlyphBehavior.current().liveMax(effect.entry());
    }

    /**
     * Runs early and skips already-canceled casts; a refusal cancels the cast for the listeners
     * after it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onSpellCast(SpellCastEvent event) {
        if (event.isCanceled() || event.context == null || event.spell == null) return;
        LivingEntity entity = event.context.getUnwrappedCaster();
        if (entity == null || entity.level().isClientSide()) return;
        List<Occurrence> occurrences = occurrences(event.spell, entity);
        // Casts with no imported glyphs pass untouched, before any caster check, so unsupported
        // casters are refused only when imported glyphs are present.
        if (occurrences.isEmpty()) return;
        // A context already tagged with an open session is not admitted twice, so its payments are
        // not reserved again.
        if (of(event.context) != null) return; // already admitted
        ServerPlayer player = supportedCaster(event.context);
        if (player == null) {
            // One fixed key shared by every unsupported caster, so all such log lines share a
            // single throttle window.
            if (LogThrottle.allow(new UUID(0L, 0L), 5000L)) {
                LOGGER.info("[ImportedGlyphs] refused a cast with imported glyphs from an unsupported caster ({}); only player casts may run them",
                        event.context.getCaster() == null ? "none" : event.context.getCaster().getCasterType().id);
            }
            event.setCanceled(true);
            return;
        }
        Component refusal = admit(player, event.context, event.spell, occurrences);
        if (refusal == null) return;
        player.displayClientMessage(refusal.copy().withStyle(ChatFormatting.RED), true);
        for (Occurrence occurrence : occurrences) {
            // Every occurrence is recorded as rejected with the same refusal detail.
            recordOutcome(player, occurrence.effect().key(), occurrence.effectiveLevel(), GlyphOutcome.REJECTED,
                    "admission: " + detail(refusal));
        }
        event.setCanceled(true);
    }

    /**
     * Admits the cast as a unit: every occurrence is checked, then every payment is reserved. Returns the refusal, or
     * null when the session was opened and tagged onto the context.
     */
    @Nullable
    static Component admit(ServerPlayer player, SpellContext context, Spell spell, List<Occurrence> occurrences) {
        GlyphBehaviorSnapshot snapshot = GlyphBehavior.current();
        IronGlyphBridge bridge = IronGlyphBridges.get();
        Set<ResourceLocation> spells = new LinkedHashSet<>();
        for (Occurrence occurrence : occurrences) {
            VariantBehavior behavior = snapshot.variant(occurrence.effect().key());
            if (!behavior.available()) {
                return Component.translatable("ars_n_spells.glyph.validation.dormant", occurrence.effect().spellName(),
                        Component.translatable(behavior.dormancy().translationKey()));
            }
            if (requestedAboveMax(occurrence.effect(), occurrence.effectiveLevel())) {
                return Component.translatable("ars_n_spells.glyph.refused.above_max", occurrence.effect().spellName(),
                        occurrence.effectiveLevel(), snapshot.liveMax(occurrence.effect().entry()));
            }
            ResourceLocation spellId = occurrence.effect().key().ironSpellId();
            // Dormancy and level are checked for every occurrence. Native refusal and the pending
            // check run once per distinct Iron spell.
            if (!spells.add(spellId)) continue;
            Component nativeRefusal = bridge.nativeRefusal(player, spellId, !bridge.hasPendingRecast(player, spellId));
            if (nativeRefusal != null) return nativeRefusal;
            if (continuing(player.getUUID(), spellId)) {
                return Component.translatable("ars_n_spells.glyph.refused.pending", occurrence.effect().spellName());
            }
        }
        // Holds are released only after every check above has passed, so a refused cast leaves
        // older holds alone. Releasing them before the session limit is checked lets a recast of
        // the same spell stop counting the superseded session, since activeFor counts only
        // sessions still holding or continuing.
        for (ResourceLocation spellId : spells) {
            releaseHoldsFor(player, spellId);
        }
        if (activeFor(player.getUUID()) >= snapshot.settings().maxActiveSessions()) {
            return Component.translatable("ars_n_spells.glyph.refused.sessions", snapshot.settings().maxActiveSessions());
        }
        CostRules rules = QuoteService.currentRules();
        long lifetime = lifetimeTicks();
        GlyphCastSession session = new GlyphCastSession(player, spell, rules, snapshot.generation(),
                player.level().getGameTime(), lifetime, snapshot.settings().maxForeignEmissions());
        boolean charges = bridge.chargesMana(player);
        List<GlyphPayments.Reservation> made = new ArrayList<>();
        for (Occurrence occurrence : occurrences) {
            GlyphCastSession.Token token = new GlyphCastSession.Token(occurrence.index(), occurrence.effect().key());
            ResourceLocation spellId = occurrence.effect().key().ironSpellId();
            token.effectiveLevel = occurrence.effectiveLevel();
            token.nativeLevel = bridge.levelFor(spellId, occurrence.effectiveLevel(), player);
            // No reservation is made when the bridge does not charge mana or a recast is pending;
            // such tokens stay unpaid, and the "reserved" count excludes them.
            if (charges && !bridge.hasPendingRecast(player, spellId)) {
                CostQuote quote = GlyphPayments.quote(player, bridge.manaCost(spellId, token.nativeLevel), rules);
                // Single-element array used as an out parameter for the shortage reason.
                GlyphPayments.Shortage[] shortage = new GlyphPayments.Shortage[1];
                GlyphPayments.Reservation reservation = GlyphPayments.reserve(player, quote,
                        "glyph:" + session.id + ":" + occurrence.index(), lifetime + 200L, shortage);
                // All or nothing: the session is not yet in SESSIONS or tagged on the context, so
                // releasing the holds made so far is the only undo needed.
                if (reservation == null) {
                    // all or nothing: a partial hold is released
                    made.forEach(GlyphPayments::release);
                    return shortageMessage(occurrence.effect(), shortage[0]);
                }
                made.add(reservation);
                token.reservation = reservation;
            }
            session.tokens.put(occurrence.index(), token);
        }
        // The resolver takes the cast's own Ars leg after these holds, once its form goes ahead: they are kept
        // only while the pools still cover that leg, so the cast is paid whole or refused whole.
        if (!player.isCreative() && !context.tag.getBoolean(ArsCastPayments.PREPAID)) {
            for (ResourceAmount leg : QuoteService.quote(player, ResourceUnit.ARS_MANA, spell.getCost(), rules,
                    CarrierPolicy.NATIVE_ONLY).legs()) {
                double left = CastLedger.forPlayer(player).current(player.getUUID(), leg.unit());
                if (left + 1.0E-6D < leg.amount()) {
                    made.forEach(GlyphPayments::release);
                    return shortageMessage(occurrences.getLast().effect(),
                            new GlyphPayments.Shortage(leg.unit(), leg.amount(), left));
                }
            }
        }
        // Registration and tagging happen only after every reservation succeeded; until the tag is
        // written, of() cannot find this session.
        SESSIONS.put(session.id, session);
        ROOTS.put(context, session.id);
        context.tag.putUUID(TAG, session.id);
        session.record("admitted " + occurrences.size() + " occurrence(s), reserved " + made.size());
        trace(player, session, "admitted", "occurrences", occurrences.size(), "reserved", made.size(), "mode",
                rules.modeName());
        return null;
    }

    /** The translation key of a refusal, or its text when it is not translatable. */
    static String detail(Component why) {
        // Translatable refusals report their key, so history is stable across languages.
        return why.getContents() instanceof TranslatableContents translatable ? translatable.getKey() : why.getString();
    }

    static Component shortageMessage(ImportedIronEffect effect, @Nullable GlyphPayments.Shortage shortage) {
        // A missing or non-finite requirement falls back to the generic payment-failed message.
        if (shortage == null || !Double.isFinite(shortage.required())) {
            return Component.translatable("message.ars_n_spells.cast.payment_failed");
        }
        Component unit = Component.translatable("ars_n_spells.resource."
                + shortage.unit().name().toLowerCase(Locale.ROOT));
        return withManaOnlyNote(Component.translatable("message.ars_n_spells.cast.insufficient", unit,
                effect.spellName(), PaymentMessages.amount(shortage.required()),
                PaymentMessages.amount(Math.max(0.0, shortage.available()))));
    }

    static Component withManaOnlyNote(Component shortage) {
        // The note is appended only while the Animus mod is loaded.
        if (!ModList.get().isLoaded(ANIMUS)) return shortage;
        return shortage.copy().append(" ")
                .append(Component.translatable("message.ars_n_spells.glyph.refused.mana_only_note", "Animus"));
    }

    public static void rootLaunched(SpellContext context) {
        UUID id = ROOTS.get(context);
        GlyphCastSession session = id == null ? null : SESSIONS.get(id);
        // Has no effect once the session has closed and been removed.
        if (session != null) session.launched = true;
    }

    // ---- pending work ------------------------------------------------------

    /** Counts carriers and delays still outstanding; the session closes only when none remain. */
    static void pendingStarted(GlyphCastSession session) { session.pending++; }

    static void pendingEnded(GlyphCastSession session) {
        // Never goes below zero, so an unmatched end cannot make pending negative.
        session.pending = Math.max(0, session.pending - 1);
        maybeClose(session);
    }

    static void register(GlyphContinuation continuation) { CONTINUATIONS.add(continuation); }

    static void unregister(GlyphContinuation continuation) { CONTINUATIONS.remove(continuation); }

    public static int continuationsFor(UUID player) {
        int count = 0;
        for (GlyphContinuation continuation : CONTINUATIONS) {
            if (continuation.session.owner.equals(player)) count++;
        }
        return count;
    }

    public static int continuationCount() { return CONTINUATIONS.size(); }

    // ---- carrier lifecycle -------------------------------------------------

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof EntityProjectileSpell projectile)) return;
        SpellResolver resolver = projectile.resolver();
        if (resolver == null) return;
        GlyphCastSession session = of(resolver.spellContext);
        if (session == null) return;
        // putIfAbsent makes each projectile UUID count once, even if the join event fires again
        // for it.
        if (CARRIERS.putIfAbsent(projectile.getUUID(), session.id) == null) pendingStarted(session);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // remove() returns null for entities that were never carriers, so only a tracked carrier
        // ends pending work, and only once.
        UUID id = CARRIERS.remove(event.getEntity().getUUID());
        GlyphCastSession session = id == null ? null : SESSIONS.get(id);
        if (session != null) pendingEnded(session);
    }

    // ---- delay lifecycle (root + children) ---------------------------------

    @SubscribeEvent
    public static void onResolvePost(SpellResolveEvent.Post event) {
        SpellContext context = event.context;
        GlyphCastSession session = of(context);
        if (session == null) {
            // A context with no open session leaves no delayed mark behind in the weak map.
            DELAYED.remove(context); // do not leave a delayed mark behind
            return;
        }
        // A delay scheduled by our own continuation is not counted as pending work.
        boolean ours = context.getDelayedSpellEvent() instanceof GlyphContinuation;
        if (context.isDelayed() && !ours) {
            if (DELAYED.putIfAbsent(context, session.id) == null) pendingStarted(session);
        } else if (DELAYED.remove(context) != null) {
            pendingEnded(session);
        }
    }

    /**
     * Marks the root resolution finished. A root refused before any effect, with nothing emitted or pending, closes the
     * session at once.
     */
    public static void rootFinished(SpellContext context, boolean refusedBeforeEffects) {
        UUID id = ROOTS.remove(context);
        GlyphCastSession session = id == null ? null : SESSIONS.get(id);
        if (session == null) return;
        // Closes at once only when the refused root emitted nothing and left nothing pending;
        // otherwise it waits for the pending work like any finished root.
        if (refusedBeforeEffects && session.emissions == 0 && session.pending == 0) {
            close(session, GlyphOutcome.CANCELED, "root refused before effects");
            return;
        }
        session.rootFinished = true;
        maybeClose(session);
    }

    /** Closes once the root has finished and nothing is pending. */
    static void maybeClose(GlyphCastSession session) {
        if (session.closed || !session.rootFinished || session.pending > 0) return;
        // COMPLETED needs at least one emission; a root that finished with none closes as
        // CANCELED.
        close(session, session.emissions > 0 ? GlyphOutcome.COMPLETED : GlyphOutcome.CANCELED, "nothing pending");
    }

    static void close(GlyphCastSession session, GlyphOutcome outcome, String why) {
        // Closing is idempotent; a second call does nothing.
        if (session.closed) return;
        session.closed = true;
        int released = 0;
        for (GlyphCastSession.Token token : session.tokens.values()) {
            if (token.prepaid()) { GlyphPayments.release(token.reservation); released++; }
        }
        // Only closes by the lifetime bound are remembered, matched by the exact LIFETIME_BOUND
        // string.
        if (LIFETIME_BOUND.equals(why)) EXPIRED.put(session.id, session.owner);
        // Cancel continuations still waiting on this session.
        for (GlyphContinuation continuation : List.copyOf(CONTINUATIONS)) {
            if (continuation.session == session) continuation.cancel("session closed: " + why);
        }
        // An outcome set earlier on the session wins over the one passed to close.
        session.lastOutcome = session.lastOutcome == null ? outcome : session.lastOutcome;
        session.record("closed (" + why + "), released " + released);
        // Removal comes last, after holds are released and continuations canceled.
        SESSIONS.remove(session.id);
        LOGGER.debug("[ImportedGlyphs] session {} closed: {} emissions, released {} reservation(s) ({})",
                session.id, session.emissions, released, why);
    }

    public static void closeEverything(String why) {
        for (GlyphCastSession session : List.copyOf(SESSIONS.values())) {
            close(session, GlyphOutcome.CANCELED, why);
        }
    }

    public static void closeAllFor(UUID player, String why) {
        for (GlyphCastSession session : List.copyOf(SESSIONS.values())) {
            if (session.owner.equals(player)) close(session, GlyphOutcome.CANCELED, why);
        }
    }

    // ---- lifetime bound + disappearance ------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Sessions are checked once every 20 server ticks, so a close by the lifetime bound or
        // owner loss can land up to 19 ticks late.
        if (SESSIONS.isEmpty()) return; // the common case stays free
        if (server.getTickCount() % 20 != 0) return;
        long now = server.overworld().getGameTime();
        for (GlyphCastSession session : List.copyOf(SESSIONS.values())) {
            // continue keeps an expired session from being closed a second time as "owner gone".
            if (now >= session.expiresTick) { close(session, GlyphOutcome.CANCELED, LIFETIME_BOUND); continue; }
            if (session.ownerGone()) close(session, GlyphOutcome.CANCELED, "owner gone");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        closeAllFor(event.getEntity().getUUID(), "owner logged out");
        OUTCOMES.remove(event.getEntity().getUUID());
        // Dropping this player's expired entries means expiredFor answers false for them after
        // they log back in.
        EXPIRED.values().removeIf(event.getEntity().getUUID()::equals);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death closes sessions but keeps the outcome history, unlike logout.
        if (event.getEntity() instanceof ServerPlayer player) closeAllFor(player.getUUID(), "owner died");
    }

    /** Cancels this player's continuations when they change dimension. */
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only continuations are canceled here; the sessions themselves stay open.
        if (event.getEntity().level().isClientSide()) return;
        for (GlyphContinuation continuation : List.copyOf(CONTINUATIONS)) {
            if (continuation.session.owner.equals(event.getEntity().getUUID())) {
                continuation.cancel("caster changed dimension");
            }
        }
    }

    /**
     * Damage may interrupt a charging continuation, as {@link IronGlyphBridge#interruptsCharge} decides. Runs last so a
     * hit canceled by another listener interrupts nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Already-canceled hits are skipped; with LOWEST priority this sees other listeners'
        // cancellations.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (CONTINUATIONS.isEmpty()) return;
        IronGlyphBridge bridge = IronGlyphBridges.get();
        for (GlyphContinuation continuation : List.copyOf(CONTINUATIONS)) {
            if (!continuation.charging() || !continuation.session.owner.equals(player.getUUID())) continue;
            if (bridge.interruptsCharge(continuation.request.key().ironSpellId(), player, event.getSource())) {
                continuation.cancel("interrupted by damage");
                player.displayClientMessage(Component.translatable("ars_n_spells.glyph.charge_interrupted",
                        continuation.effect.spellName()).withStyle(ChatFormatting.RED), true);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (GlyphCastSession session : List.copyOf(SESSIONS.values())) {
            close(session, GlyphOutcome.CANCELED, "server stopping");
        }
        // Closing already removed every session; clearing afterwards also drops carriers, delays,
        // roots and continuations that closing does not touch.
        SESSIONS.clear();
        EXPIRED.clear();
        CARRIERS.clear();
        DELAYED.clear();
        ROOTS.clear();
        CONTINUATIONS.clear();
        OUTCOMES.clear();
    }

    // ---- history -----------------------------------------------------------

    static void recordOutcome(ServerPlayer player, ImportedGlyphKey key, int level, GlyphOutcome outcome, String detail) {
        Deque<OutcomeRecord> history = OUTCOMES.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        // Keeps only the newest OUTCOME_HISTORY records, dropping the oldest first.
        if (history.size() >= OUTCOME_HISTORY) history.removeFirst();
        history.addLast(new OutcomeRecord(key.ironSpellId(), level, outcome, detail, player.level().getGameTime()));
    }

    /** Records a paid pulse in the outcome history. */
    public static void recordPulse(GlyphRequest request, int level, int cost) {
        recordOutcome(request.caster(), request.key(), level, GlyphOutcome.EFFECT_APPLIED, "pulse at level " + level + ", cost " + cost);
    }

    public static List<OutcomeRecord> outcomes(UUID player) {
        Deque<OutcomeRecord> history = OUTCOMES.get(player);
        return history == null ? List.of() : List.copyOf(history);
    }

    public static void clearOutcomes(UUID player) { OUTCOMES.remove(player); }

    // ---- observability -----------------------------------------------------

    /** One trace line per fact, keyed by the session UUID so the whole cast joins on it. */
    static void trace(Player player, GlyphCastSession session, String stage, Object... kv) {
        // Layout: session id and stage first, then the caller's key-value pairs in order.
        Object[] all = new Object[kv.length + 4];
        all[0] = "session"; all[1] = session.id;
        all[2] = "stage"; all[3] = stage;
        System.arraycopy(kv, 0, all, 4, kv.length);
        CrossCastTrace.log(session.id, player, CrossCastTrace.Side.S, CrossCastTrace.Stage.GLYPH_INVOCATION, all);
    }

    public static List<String> describe(UUID player) {
        List<String> lines = new ArrayList<>();
        for (GlyphCastSession s : forPlayer(player)) {
            double held = 0;
            for (GlyphPayments.Reservation r : s.heldReservations()) {
                for (ResourceAmount leg : r.quote().legs()) held += leg.amount();
            }
            // The first 8 characters are the first group of the UUID's text form.
            lines.add(s.id.toString().substring(0, 8)
                    + " emissions=" + s.emissions
                    + " pending=" + s.pending
                    + " held=" + PaymentMessages.amount(held)
                    + " generation=" + s.behaviorGeneration
                    + " root=" + (s.rootFinished ? "finished" : "running")
                    + " last=" + s.lastOutcome
                    + " owner=" + LogPrivacy.token(s.owner));
        }
        return lines;
    }

}
