/*
 * Resolves an imported Iron effect on the server when the Ars spell reaches it. It finds the
 * caster's cast session and the occurrence for the current spell index, then re-checks
 * availability, execution policy, target, live cooldown and the per-cast budget before handing a
 * GlyphInvocation to the Iron bridge. Refusals from the policy check onward release the
 * occurrence's payment if it is still unpaid, then message the player. After the bridge returns,
 * the emission is counted, logged to the payment timeline and cast records, and its status decides
 * refunds, continuation suspension or a message.
 */
package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridge;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridges;
import com.selradex.arsnspells.spell.target.CastTargetKind;
import com.selradex.arsnspells.spell.target.ValidatedCastTarget;
import com.selradex.arsnspells.util.CrossCastTrace;
import com.selradex.arsnspells.util.LogPrivacy;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves an imported effect when it is hit: checks it against the session occurrence, invokes the Iron bridge,
 * and translates the outcome into records, refunds and player messages.
 */
final class GlyphInvocations {
    private static final Logger LOGGER = LoggerFactory.getLogger(GlyphInvocations.class);

    private GlyphInvocations() {
    }

    static void resolve(ImportedIronEffect effect, HitResult hit, Level world, LivingEntity shooter, SpellStats stats,
                        SpellContext context, SpellResolver resolver) {
        // Only the server side continues, so records, payments and messages never happen on the
        // client.
        if (world.m_5776_()) {
            return;
        }
        ImportedGlyphDefinition definition = effect.definition();
        ServerPlayer player = GlyphCasters.realPlayer(shooter);
        // A caster that does not resolve to a real player gets a trace line only; with no player
        // there is nobody to message or charge.
        if (player == null) {
            trace(null, definition, "refused_non_player_caster");
            return;
        }
        GlyphCastSession session = GlyphSessions.forContext(context);
        // The session must exist and be owned by this player's UUID; a session belonging to
        // another player is refused as if there were none.
        if (session == null || !session.owner().equals(player.m_20148_())) {
            // A session that expired gets its own record and message.
            if (session == null && GlyphSessions.expiredFor(context, player.m_20148_())) {
                // The slot is the context's current index minus one, the same slot used for the
                // occurrence lookup below; native level -1 is recorded because no occurrence
                // exists.
                int index = context.getCurrentIndex() - 1;
                record(player, definition, GlyphAdmission.requestedLevel(context.getSpell(), index, definition, player),
                        -1, "message.ars_n_spells.glyph.refused.expired");
                refuse(player, definition, "message.ars_n_spells.glyph.refused.expired");
                return;
            }
            refuse(player, definition, "message.ars_n_spells.glyph.refused.no_session");
            return;
        }
        int index = context.getCurrentIndex() - 1;
        GlyphCastSession.Occurrence occurrence = session.occurrence(index);
        // The comparison is by reference, so the occurrence must have been recorded for this exact
        // definition object, not just an equal one.
        if (occurrence == null || occurrence.definition != definition) {
            refuse(player, definition, "message.ars_n_spells.glyph.refused.no_session");
            return;
        }

        ResourceLocation castForm = context.getSpell().getCastMethod() == null ? null
                : context.getSpell().getCastMethod().getRegistryName();
        // Revalidate availability, execution policy and target against the recorded occurrence.
        GlyphAvailability.Status status = GlyphAvailability.status(definition);
        // An unavailable glyph is messaged straight from its status, without releasing payment or
        // writing a trace, unlike the refusals that follow.
        if (!status.available()) {
            player.m_5661_(status.message(definition).m_6881_().m_130940_(ChatFormatting.RED), true);
            return;
        }
        // A non-null result is the message key used for the refusal.
        String refusal = GlyphExecutionPolicy.refusal(player, session, occurrence, world, hit, castForm);
        if (refusal != null) {
            GlyphSessions.payment(player, session, occurrence).releaseIfUnpaid();
            refuse(player, definition, refusal);
            return;
        }
        ValidatedCastTarget target = ValidatedCastTarget.of(world, hit);
        if (!targetStillValid(world, hit, target)) {
            GlyphSessions.payment(player, session, occurrence).releaseIfUnpaid();
            refuse(player, definition, "message.ars_n_spells.glyph.refused.target_gone");
            return;
        }
        // Live cooldown veto, in Iron's order: recast, creative no-cooldown, then cooldown; only for spells not yet
        // started in this session.
        IronGlyphBridge bridge = IronGlyphBridges.get();
        ResourceLocation spellId = definition.spell();
        // The veto is skipped once the spell is in session.started, so later occurrences of a
        // spell that already went ahead this session ignore its cooldown; the checks short-circuit
        // in order, so an available recast or creative no-cooldown skips the cooldown query.
        if (!session.started.contains(spellId) && !bridge.hasRecast(player, spellId)
                && !bridge.creativeNoCooldown(player) && bridge.onCooldown(player, spellId)) {
            GlyphSessions.payment(player, session, occurrence).releaseIfUnpaid();
            // Record the refused attempt so it shows in the cast records.
            record(player, definition, occurrence.augmentedLevel, occurrence.nativeLevel,
                    "message.ars_n_spells.glyph.refused.cooldown");
            refuse(player, definition, "message.ars_n_spells.glyph.refused.cooldown");
            return;
        }
        // The budget slot is consumed before invoking; REJECTED and CANCELED outcomes give it back
        // below.
        if (!session.budget().tryConsume()) {
            GlyphSessions.payment(player, session, occurrence).releaseIfUnpaid();
            refuse(player, definition, "message.ars_n_spells.glyph.refused.budget");
            return;
        }
        EmissionPayment payment = GlyphSessions.payment(player, session, occurrence);
        GlyphContinuation continuation = new GlyphContinuation(resolver, hit, world, session.id(), player.m_20148_());
        GlyphInvocation invocation = new GlyphInvocation(player, definition, session.id(), index,
                occurrence.augmentedLevel, occurrence.nativeLevel, target, hit, castForm, payment,
                context.getCasterTool(), continuation);
        IronGlyphBridge.InvocationOutcome outcome;
        // LinkageError is caught along with runtime failures, so a bridge whose classes fail to
        // link refuses the glyph rather than propagating out of spell resolution.
        try {
            outcome = bridge.invoke(invocation);
        } catch (RuntimeException | LinkageError failure) {
            payment.releaseIfUnpaid();
            LOGGER.warn("[Glyph] {} failed for {}: {}", definition.key(), LogPrivacy.token(player.m_20148_()),
                    failure.toString());
            LOGGER.debug("[Glyph] failure", failure);
            refuse(player, definition, "message.ars_n_spells.glyph.refused.failed");
            return;
        }
        // Emissions are counted for every returned outcome, including rejected and canceled ones.
        occurrence.emissions++;
        // Only invocations that were not rejected or canceled mark the spell as started in this session.
        if (outcome.status() != IronGlyphBridge.InvocationOutcome.Status.REJECTED
                && outcome.status() != IronGlyphBridge.InvocationOutcome.Status.CANCELED) {
            session.started.add(spellId);
        }
        // Correlate this emission with its session slot in the payment timeline.
        PaymentTimeline.record(player.m_20148_(), -1L,
                PaymentTimeline.Kind.EMISSION,
                "glyph:" + session.id() + "/" + index,
                definition.key() + " " + outcome.status() + " final=" + outcome.finalLevel());
        // Every emission gets a cast record with its outcome.
        GlyphSessions.record(player, new GlyphSessions.CastRecord(definition.spell(), definition.level(),
                occurrence.augmentedLevel, occurrence.nativeLevel, outcome.finalLevel(), payment.describe(),
                outcome.status().name().toLowerCase(Locale.ROOT)
                        + (outcome.reasonKey() == null || outcome.reasonKey().isEmpty()
                        ? "" : " " + outcome.reasonKey()),
                "execution", player.m_9236_().m_46467_()));
        switch (outcome.status()) {
            case REJECTED, CANCELED -> {
                // The emission did not go ahead: release the unpaid payment and give back the budget slot.
                payment.releaseIfUnpaid();
                session.budget().refund();
                if (outcome.reasonKey() != null && !outcome.reasonKey().isEmpty()) {
                    refuse(player, definition, outcome.reasonKey());
                } else {
                    LOGGER.debug("[Glyph] {} rejected for {} without a player message", definition.key(),
                            LogPrivacy.token(player.m_20148_()));
                }
                trace(player, definition, "rejected " + outcome.reasonKey());
            }
            // The continuation built above holds the resolver, hit and world; suspending it and
            // flagging the occurrence as child-pending leaves the rest of the Ars spell to be
            // resumed later.
            case ACCEPTED_PENDING -> {
                occurrence.childPending = true;
                continuation.suspend();
                trace(player, definition, "accepted_pending");
            }
            // The payment is not released and the budget slot is not refunded here, since the
            // bridge reports payment already taken.
            case FAILED_AFTER_PAYMENT -> {
                refuse(player, definition, "message.ars_n_spells.glyph.refused.failed");
                trace(player, definition, "failed_after_payment");
            }
            default -> trace(player, definition, outcome.status().name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * An entity target must still exist in this level inside the world border; a block target must be loaded and
     * inside the border; any other hit position must be inside the border.
     */
    private static boolean targetStillValid(Level world, HitResult hit, ValidatedCastTarget target) {
        // An entity target fails if it was removed, has moved to another level (compared by
        // reference), or its block position is outside the world border.
        if (hit instanceof EntityHitResult entityHit) {
            Entity entity = entityHit.m_82443_();
            return !entity.m_213877_() && entity.m_9236_() == world
                    && world.m_6857_().m_61937_(entity.m_20183_());
        }
        if (target.kind() == CastTargetKind.BLOCK) {
            return world.m_46749_(target.blockPos()) && world.m_6857_().m_61937_(target.blockPos());
        }
        // Any other hit, such as a miss, is judged by the block containing its hit location.
        return world.m_6857_().m_61937_(BlockPos.m_274446_(hit.m_82450_()));
    }

    /**
     * Writes a refused-attempt cast record with final level -1 and payment "nothing", using the
     * current game time of the player's level.
     */
    private static void record(ServerPlayer player, ImportedGlyphDefinition definition, int augmented, int nativeLevel,
                               String key) {
        GlyphSessions.record(player, new GlyphSessions.CastRecord(definition.spell(), definition.level(), augmented,
                nativeLevel, -1, "nothing", "refused " + key, "execution", player.m_9236_().m_46467_()));
    }

    private static void refuse(ServerPlayer player, ImportedGlyphDefinition definition, String key) {
        // The translation argument is the spell name and level numeral joined by a space; the red
        // message is sent with the overlay flag set.
        player.m_5661_(Component.m_237110_(key, new Object[]{definition.spellName() + " "
                + definition.levelNumeral()}).m_130940_(ChatFormatting.RED), true);
        LOGGER.debug("[Glyph] {} refused for {}: {}", definition.key(), LogPrivacy.token(player.m_20148_()), key);
        trace(player, definition, "refused " + key);
    }

    /**
     * Logs only while cross-cast tracing is enabled; a null player is logged as "non-player" and a
     * real one only as a privacy token.
     */
    private static void trace(ServerPlayer player, ImportedGlyphDefinition definition, String stage) {
        // The player's UUID is redacted.
        if (CrossCastTrace.enabled()) {
            LOGGER.info("[Glyph] player={} glyph={} stage={}", player == null ? "non-player"
                    : LogPrivacy.token(player.m_20148_()), definition.key(), stage);
        }
    }
}
