package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.selradex.arsnspells.casting.CastLedger;
import com.selradex.arsnspells.casting.QuoteService;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridge;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridges;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.CastAttempt;
import com.selradex.arsnspells.contract.CostQuote;
import com.selradex.arsnspells.contract.CostRules;
import com.selradex.arsnspells.contract.ResourceAccess;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;
import com.selradex.arsnspells.util.LogPrivacy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The admission gate for casts that carry imported Iron's Spellbooks effects.
 * It checks every imported part, reserves payment for all of them or for none,
 * and opens the glyph session the cast is stamped with.
 */
public final class GlyphAdmission {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlyphAdmission.class);

    private GlyphAdmission() {}

    /** One imported part and where it sits. */
    public record Found(int index, ImportedIronEffect effect) {}

    /**
     * Imported parts in a recipe, in order.
     */
    public static List<Found> importedIn(Spell spell) {
        // Always returns a fresh list, empty for a null spell or recipe, so callers never see
        // null.
        List<Found> found = new ArrayList<>();
        if (spell == null || spell.recipe == null) {
            return found;
        }
        // The stored index is the recipe position; it later selects the augments for that part and
        // keys the session's occurrences.
        for (int i = 0; i < spell.recipe.size(); i++) {
            if (spell.recipe.get(i) instanceof ImportedIronEffect effect) {
                found.add(new Found(i, effect));
            }
        }
        return found;
    }

    /** Whether a recipe carries any imported effect at all. */
    public static boolean containsImported(Spell spell) {
        if (spell == null || spell.recipe == null) {
            return false;
        }
        for (AbstractSpellPart part : spell.recipe) {
            if (part instanceof ImportedIronEffect) {
                return true;
            }
        }
        return false;
    }

    /** The level a glyph is asked for after Amplify/Dampen, floored at the definition's minimum level. */
    public static int requestedLevel(Spell spell, int index, ImportedGlyphDefinition definition, Player caster) {
        int amplify = 0;
        int dampen = 0;
        // Only Amplify and Dampen at this index count; other augments are ignored. Example: level
        // 3 with two Amplify and one Dampen gives 4.
        for (AbstractAugment augment : spell.getAugments(index, caster)) {
            if (augment == AugmentAmplify.INSTANCE) {
                amplify++;
            } else if (augment == AugmentDampen.INSTANCE) {
                dampen++;
            }
        }
        // The floor applies only at the bottom: level 1 with three Dampen and a minimum of 1 gives
        // max(1, -2) = 1. Nothing here caps the top; admission refuses above the live maximum
        // instead.
        return Math.max(definition.minLevel(), definition.level() + amplify - dampen);
    }

    /**
     * The level an imported effect will actually be cast at once Amplify and
     * Dampen have been applied. Admission bills and admits this same value.
     */
    public static int augmentedLevel(Spell spell, int index, ImportedGlyphDefinition definition, Player caster) {
        // Billing goes through this method so the level charged is the level that passed the
        // maximum check.
        return requestedLevel(spell, index, definition, caster);
    }

    /**
     * The gate. {@code true} admits the cast — with the imported parts left in
     * the spell untouched — and {@code false} refuses it, telling the caster why
     * unless the caster is not an admissible player.
     */
    public static boolean admit(Player player, SpellContext context) {
        // A spell with no imported parts passes without any player check, message or record.
        List<Found> found = importedIn(context.getSpell());
        if (found.isEmpty()) {
            return true;
        }

        // Only a live, real player casting through a player caster is admitted.
        ServerPlayer serverPlayer = GlyphCasters.admissible(player, context);
        // This refusal is silent: no message and no cast record, because the refusal helpers need
        // a ServerPlayer.
        if (serverPlayer == null) {
            return false;
        }

        // The configured limit never exceeds 8. A setting of 12 still refuses a ninth import, and
        // a setting of 3 refuses a fourth.
        int limit = Math.min(AnsConfig.MAX_IMPORTED_EFFECTS_PER_SPELL.get(), 8);
        if (found.size() > limit) {
            return refuse(serverPlayer, "message.ars_n_spells.glyph.refused.too_many",
                    found.size(), limit);
        }

        IronGlyphBridge bridge = IronGlyphBridges.get();
        // Refused until the live glyph configuration is authoritative.
        if (!GlyphBehavior.live().authoritative()) {
            return refuse(serverPlayer, "message.ars_n_spells.glyph.refused.config_pending");
        }
        // Every part is checked before anything is reserved, so a refusal in this loop has nothing
        // to release. The first failing part decides the message.
        for (Found f : found) {
            ImportedGlyphDefinition definition = f.effect().definition();

            GlyphAvailability.Status status = GlyphAvailability.status(definition);
            if (!status.available()) {
                // Availability is re-checked here against the live snapshot.
                serverPlayer.m_5661_(status.message(definition).m_6881_().m_130940_(ChatFormatting.RED), true);
                return false;
            }
            if (!bridge.meetsLearning(serverPlayer, definition.spell())) {
                // The caster must have learned the spell in Iron's Spellbooks.
                return refuse(serverPlayer, "message.ars_n_spells.glyph.requires_irons_learning", f.effect().displayName());
            }

            int requested = requestedLevel(context.getSpell(), f.index(), definition, serverPlayer);
            // Refused, never clamped: a level above the live maximum refuses the
            // cast rather than casting a weaker spell than the caster built.
            int liveMax = GlyphBehavior.effectiveMax(definition);
            if (requested > liveMax) {
                return refuse(serverPlayer, "message.ars_n_spells.glyph.refused.above_max",
                        f.effect().displayName(), requested, liveMax);
            }

            // A recast or creative no-cooldown skips the cooldown check entirely.
            boolean recast = bridge.hasRecast(serverPlayer, definition.spell());
            if (!recast && !bridge.creativeNoCooldown(serverPlayer) && bridge.onCooldown(serverPlayer, definition.spell())) {
                return refuse(serverPlayer, "message.ars_n_spells.glyph.refused.cooldown", f.effect().displayName());
            }

            // Refused while a child cast of the same spell is still pending.
            if (GlyphSessions.childPending(serverPlayer.m_20148_(), definition.spell())) {
                return refuse(serverPlayer, "message.ars_n_spells.glyph.refused.pending", f.effect().displayName());
            }
        }

        // Leftover holds are released once per spell before active sessions are counted.
        Set<ResourceLocation> released = new HashSet<>();
        for (Found f : found) {
            // Set.add returns false for a spell already seen, so parts sharing a spell release its
            // holds only once.
            if (released.add(f.effect().definition().spell())) {
                GlyphSessions.releaseHoldsFor(serverPlayer, f.effect().definition().spell());
            }
        }

        // The configured session limit never exceeds 32. The check is >=, so with a limit of 4, a
        // fifth session is refused while four are active.
        int sessions = Math.min(AnsConfig.MAX_ACTIVE_GLYPH_SESSIONS_PER_PLAYER.get(), 32);
        if (GlyphSessions.activeFor(serverPlayer.m_20148_()) >= sessions) {
            return refuse(serverPlayer, "message.ars_n_spells.glyph.refused.sessions", sessions);
        }

        // Reserve everything or stamp nothing: any refusal below releases what
        // was already reserved.
        CostRules rules = QuoteService.currentRules();
        long now = serverPlayer.m_9236_().m_46467_();
        long lifetime = GlyphSessions.lifetimeTicks();
        // The session is built before payment but opened and stamped only after every part is
        // paid; on refusal it is dropped.
        GlyphCastSession session = new GlyphCastSession(serverPlayer, serverPlayer.m_9236_().m_46472_(),
                now, lifetime, rules, GlyphMappingSnapshot.current().generation(),
                new GlyphInvocationBudget(AnsConfig.MAX_FOREIGN_EMISSIONS_PER_CAST.get(), 64));
        List<CastAttempt> reserved = new ArrayList<>();
        ResourceAccess access =
                CastLedger.forPlayer(serverPlayer);

        for (Found f : found) {
            ImportedGlyphDefinition definition = f.effect().definition();
            // The glyph is billed at its augmented level.
            int level = augmentedLevel(context.getSpell(), f.index(), definition, serverPlayer);
            // The level Iron's Spellbooks is asked to cast at and charge for.
            int nativeLevel = bridge.levelFor(definition.spell(), level, serverPlayer);
            GlyphCastSession.Occurrence occurrence = new GlyphCastSession.Occurrence(
                    f.index(), definition, level, nativeLevel);
            // The occurrence is registered before payment so that releaseLp on a later refusal
            // sees every LP leg taken so far, including this part's.
            session.occurrences.put(f.index(), occurrence);

            boolean free = bridge.hasRecast(serverPlayer, definition.spell())
                    || bridge.creativeFree(serverPlayer);
            double cost = free ? 0.0 : bridge.manaCost(definition.spell(), nativeLevel);
            // NaN or infinite cost refuses the whole cast; earlier reservations and LP legs are
            // released before the refusal is reported.
            if (!Double.isFinite(cost)) {
                release(reserved, access);
                releaseLp(session, serverPlayer);
                // No usable cost means the spell is missing.
                return refuse(serverPlayer, "message.ars_n_spells.glyph.dormant.spell_missing", f.effect().displayName());
            }

            // Free casts settle as mana; otherwise the route decides how the glyph is paid.
            occurrence.route = free ? GlyphRoute.MANA : GlyphRoute.decide(serverPlayer);
            // A null admitted route is what marks a free cast.
            occurrence.admittedRoute = free ? null : occurrence.route;

            if (occurrence.route == GlyphRoute.AURA_NATIVE) {
                // Nothing is metered by this bridge on this route, so it is quoted at zero.
                if (!GlyphRoute.auraProviderServices(serverPlayer)) {
                    release(reserved, access);
                    releaseLp(session, serverPlayer);
                    return refuse(serverPlayer, "message.ars_n_spells.glyph.refused.aura_unsupported",
                            f.effect().displayName());
                }
                // The zero quote is stored, but no ledger attempt is opened for this part.
                occurrence.quote = EmissionPayment.quote(serverPlayer, rules, 0.0);
                continue;
            }

            if (occurrence.route == GlyphRoute.LP) {
                // A non-null component is a refusal; null means the LP leg was admitted or the
                // occurrence was moved off the LP route.
                Component lpRefusal = EmissionPayment.admitLp(serverPlayer, occurrence,
                        bridge.lpCost(serverPlayer, definition.spell(), nativeLevel, cost),
                        f.effect().displayName());
                if (lpRefusal != null) {
                    release(reserved, access);
                    releaseLp(session, serverPlayer);
                    return refuseWith(serverPlayer, lpRefusal);
                }
                // Still on the LP route, the LP leg covers the cost; otherwise
                // the occurrence falls through to an ordinary mana quote.
                if (occurrence.route == GlyphRoute.LP) {
                    occurrence.quote = EmissionPayment.quote(serverPlayer, rules, 0.0);
                    continue;
                }
            }

            // Reached by the mana route and by LP occurrences that were moved off LP.
            CostQuote quote = EmissionPayment.quote(serverPlayer, rules, cost);
            occurrence.quote = quote;
            // A free quote opens no ledger attempt and is never added to the reserved list.
            if (quote.isFree()) {
                continue;
            }

            // The key "glyph:<session id>/<recipe index>" is unique per part within a session.
            // Lifetime + 20 ticks keeps the attempt one second longer than the session.
            CastAttempt attempt = CastLedger.open(
                    serverPlayer.m_20148_(),
                    "glyph:" + session.id + "/" + f.index(),
                    0, quote, now, lifetime + 20L);
            CastLedger.reserve(attempt, access);

            if (!attempt.paymentAccepted()) {
                // The refused attempt is failed, not cancelled; it was never added to the reserved
                // list, so release does not touch it again.
                CastLedger.fail(attempt, access);
                release(reserved, access);
                releaseLp(session, serverPlayer);
                // The player learns what ran out; the Animus note is added when that mod is loaded.
                return refuseWith(serverPlayer, withManaOnlyNote(Component.m_237110_(
                        "message.ars_n_spells.glyph.refused.shortage", f.effect().displayName())));
            }
            // Only accepted reservations reach the list that release cancels.
            occurrence.reservation = attempt;
            reserved.add(attempt);
        }

        // Reached only when every part has passed and been paid. The session is opened before the
        // context is stamped with it.
        GlyphSessions.open(serverPlayer, session);
        GlyphSessions.stamp(context, session);
        return true;
    }

    /**
     * An empty list does nothing; each reservation is cancelled once.
     */
    private static void release(List<CastAttempt> reserved, ResourceAccess access) {
        for (CastAttempt attempt : reserved) {
            CastLedger.cancel(attempt, access);
        }
    }

    /**
     * Adds a note naming Animus to a shortage message when Animus is loaded;
     * otherwise returns the message unchanged.
     */
    public static Component withManaOnlyNote(Component shortage) {
        if (!ModList.get().isLoaded("animus")) {
            return shortage;
        }
        return shortage.m_6881_().m_130946_(" ")
                .m_7220_(Component.m_237110_("message.ars_n_spells.glyph.refused.mana_only_note", "Animus"));
    }

    /**
     * Walks every occurrence registered so far, including the one that caused the refusal.
     */
    private static void releaseLp(GlyphCastSession session, ServerPlayer player) {
        for (GlyphCastSession.Occurrence occurrence : session.occurrences.values()) {
            EmissionPayment.releaseLp(occurrence, player.m_20148_(), player,
                    player.m_20194_());
        }
    }

    /** Tells the caster why their glyph fizzled, and records the refusal. Always returns {@code false}. */
    private static boolean refuseWith(ServerPlayer player, Component why) {
        // A refused cast is recorded with the single intent "nothing".
        GlyphSessions.record(player, new GlyphSessions.CastRecord(
                new ResourceLocation("ars_n_spells", "cast"),
                0, 0, -1, -1, "nothing", "refused " + GlyphSessions.detail(why), "admission",
                player.m_9236_().m_46467_()));
        player.m_5661_(why.m_6881_().m_130940_(ChatFormatting.RED), true);
        LOGGER.debug("[Glyph] admission refused for {}: {}", LogPrivacy.token(player.m_20148_()), why.getString());
        return false;
    }

    /**
     * Tells the caster why their glyph fizzled, and records the refusal. Always returns {@code false}.
     */
    private static boolean refuse(ServerPlayer player, String key, Object... args) {
        // A refused cast is recorded with the single intent "nothing".
        GlyphSessions.record(player, new GlyphSessions.CastRecord(
                new ResourceLocation("ars_n_spells", "cast"),
                0, 0, -1, -1, "nothing", "refused " + key, "admission",
                player.m_9236_().m_46467_()));
        player.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.RED), true);
        LOGGER.debug("[Glyph] admission refused for {}: {}", LogPrivacy.token(player.m_20148_()), key);
        return false;
    }
}
