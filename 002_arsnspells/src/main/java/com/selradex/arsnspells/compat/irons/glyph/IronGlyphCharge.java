/*
 * Runs the charge-then-release form of one imported spell on a detached MagicData slot. start
 * opens the charge without paying: a SpellPreCastEvent veto, a child slot, a destination check for
 * teleport spells, the native pre-cast conditions through the frame, then the cast start and
 * pre-cast hook. It returns null with the refusal text in refusalOut[0] when any step refuses or
 * throws. tick counts the slot down and runs the native tick hook. complete releases at most once:
 * it posts SpellOnCastEvent, pays unless a recast is pending, fires the effect, places the spawned
 * entities and informs the client, then commits the recast or cooldown and resets the slot. cancel
 * ends the charge without any effect.
 */
package com.selradex.arsnspells.compat.irons.glyph;

import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.glyph.IronGlyphBridge;
import com.selradex.arsnspells.glyph.runtime.AdapterFrame;
import com.selradex.arsnspells.glyph.runtime.GlyphCharge;
import com.selradex.arsnspells.glyph.runtime.GlyphInvocationScope;
import com.selradex.arsnspells.glyph.runtime.GlyphRequest;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.network.casting.OnClientCastPacket;
import io.redspace.ironsspellbooks.spells.ender.TeleportSpell;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Charge bookkeeping for one imported Iron's spell. The charge runs on a detached slot; on release
 * a fresh SpellOnCastEvent is posted, the terms are paid through the gate unless a recast is
 * pending, the native effect fires through the frame, and the spawned entities are placed.
 */
final class IronGlyphCharge implements GlyphCharge {
    private static final Logger LOGGER = LoggerFactory.getLogger(IronGlyphCharge.class);
    private static final CastSource SOURCE = CastSource.SPELLBOOK;

    private final AbstractSpell spell;
    private final GlyphRequest request;
    private final MagicData slot;
    private final AdapterFrame frame;
    /**
     * Chooses the adapter frame and how the spawned entities are placed, and marks teleport
     * spells, which need a destination check at open.
     */
    private final IronGlyphBridgeImpl.Family family;
    private boolean ended;
    private boolean failed;

    private IronGlyphCharge(AbstractSpell spell, GlyphRequest request, MagicData slot, AdapterFrame frame,
            IronGlyphBridgeImpl.Family family) {
        this.spell = spell;
        this.request = request;
        this.slot = slot;
        this.frame = frame;
        this.family = family;
    }

    /** Opens the charge without paying: pre-cast veto, detached slot, frame, pre-cast conditions. */
    @Nullable
    static IronGlyphCharge start(AbstractSpell spell, GlyphRequest request, int nativeTicks, Component[] refusalOut) {
        ServerPlayer caster = request.caster();
        ServerLevel level = caster.serverLevel();
        // Stays null until the child slot is taken, so a veto or throw before that point has no
        // slot to reset; resetQuietly accepts null.
        MagicData slot = null;
        GlyphInvocationScope.enter(request.invocationId());
        try {
            SpellPreCastEvent pre = new SpellPreCastEvent(caster, spell.getSpellId(),
                    request.nativeLevel(), spell.getSchoolType(), SOURCE);
            // The veto is checked before any slot is taken, so a cancelled event needs no cleanup.
            if (NeoForge.EVENT_BUS.post(pre).isCanceled()) {
                refusalOut[0] = Component.translatable("ars_n_spells.glyph.refused.vetoed",
                        spell.getDisplayName(caster));
                return null;
            }
            slot = IronGlyphBridgeImpl.childSlot(caster);
            IronGlyphBridgeImpl.Family family = IronGlyphBridgeImpl.Family.of(request.entry());
            // A teleport that targets the caster skips the destination search.
            if (family == IronGlyphBridgeImpl.Family.TELEPORT && !request.selfHit()) {
                // A teleport charge without a safe destination is refused at open.
                Vec3 destination = IronGlyphBridgeImpl.teleportDestination(spell, request, level);
                if (destination == null) {
                    refusalOut[0] = Component.translatable("ars_n_spells.glyph.refused.teleport_unsafe",
                            spell.getDisplayName(caster));
                    IronGlyphCharge.resetQuietly(slot);
                    return null;
                }
                // The destination is stored on the slot as cast data, which complete later reads
                // and sends to the client.
                slot.setAdditionalCastData(new TeleportSpell.TeleportData(destination));
            }
            AdapterFrame frame = IronGlyphBridgeImpl.frame(family, request, caster);
            // This is an effectively final copy of slot, because slot is reassigned and so cannot
            // be captured by the lambdas.
            MagicData preView = slot;
            boolean ready = AdapterFrame.call(frame,
                    () -> spell.checkPreCastConditions(level, request.nativeLevel(), caster, preView));
            if (!ready) {
                refusalOut[0] = Component.translatable("ars_n_spells.glyph.refused.native_condition",
                        spell.getDisplayName(caster));
                IronGlyphCharge.resetQuietly(slot);
                return null;
            }
            // The charge length is at least one tick; for example, nativeTicks 0 or a negative
            // value becomes 1.
            slot.initiateCast(spell, request.nativeLevel(), Math.max(1, nativeTicks), SOURCE, "");
            AdapterFrame.run(frame, () -> spell.onServerPreCast(level, request.nativeLevel(), caster, preView));
            return new IronGlyphCharge(spell, request, slot, frame, family);
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("[ImportedGlyphs] {} could not start its charge: {}", request.key(), exception.toString());
            LOGGER.debug("[ImportedGlyphs] charge failure", exception);
            refusalOut[0] = Component.translatable("ars_n_spells.glyph.refused.failed", spell.getDisplayName(caster));
            IronGlyphCharge.resetQuietly(slot);
            return null;
        } finally {
            GlyphInvocationScope.exit(request.invocationId());
        }
    }

    @Override
    public void tick() {
        if (ended || failed) {
            return;
        }
        ServerPlayer caster = request.caster();
        GlyphInvocationScope.enter(request.invocationId());
        try {
            slot.handleCastDuration();
            // Unlike the channel, the native tick hook runs every tick without first checking
            // isCasting.
            AdapterFrame.run(frame, () -> spell.onServerCastTick(caster.serverLevel(), request.nativeLevel(), caster, slot));
        } catch (RuntimeException | LinkageError exception) {
            failed = true;
            LOGGER.warn("[ImportedGlyphs] {} failed while charging: {}", request.key(), exception.toString());
            LOGGER.debug("[ImportedGlyphs] charge failure", exception);
        } finally {
            GlyphInvocationScope.exit(request.invocationId());
        }
    }

    @Override
    public IronGlyphBridge.ExecutionResult complete(IronGlyphBridge.PaymentGate gate) {
        // A second complete, or a complete after cancel, is refused without touching the slot or
        // paying.
        if (ended) {
            return IronGlyphBridge.ExecutionResult.refused(Component.translatable("ars_n_spells.glyph.refused.native"));
        }
        // Set before any work, so a throw during release still leaves the charge closed.
        ended = true;
        ServerPlayer caster = request.caster();
        ServerLevel level = caster.serverLevel();
        // The player's own magic data, used for the recast check and the cooldown commit; the
        // effect itself runs on the detached slot.
        MagicData real = MagicData.getPlayerMagicData(caster);
        boolean effectStarted = false;
        boolean paid = false;
        boolean hadRecast = false;
        int castLevel = -1;
        GlyphInvocationScope.enter(request.invocationId());
        try {
            // The recast state is read before payment and the effect, so the commit in finally
            // sees what held at release.
            hadRecast = real.getPlayerRecasts().hasRecastForSpell(spell.getSpellId());
            SpellOnCastEvent event = new SpellOnCastEvent(caster, spell.getSpellId(), request.nativeLevel(),
                    spell.getManaCost(request.nativeLevel()), spell.getSchoolType(), SOURCE);
            NeoForge.EVENT_BUS.post(event);
            castLevel = Math.max(1, event.getSpellLevel());
            if (!hadRecast) {
                // A pending recast is not paid again; otherwise the full terms are paid.
                if (!gate.pay(Math.max(0, event.getManaCost()), castLevel)) {
                    // Returning here leaves effectStarted false, so finally only resets the slot
                    // and no cooldown or recast is committed.
                    return new IronGlyphBridge.ExecutionResult(IronGlyphBridge.Stage.REFUSED_AT_PAYMENT,
                            Component.translatable("ars_n_spells.glyph.refused.unpaid", spell.getDisplayName(caster)),
                            false, castLevel);
                }
                paid = true;
            }
            // Set before the effect runs, so any later throw is reported as FAILED_AFTER_EFFECT
            // carrying the paid flag, and the cooldown is still committed.
            effectStarted = true;
            PaymentTimeline.record(caster.getUUID(), -1L, PaymentTimeline.Kind.NATIVE_EFFECT,
                    spell.getSpellId(), "imported charge level=" + castLevel);
            int finalLevel = castLevel;
            AdapterFrame.run(frame, () -> spell.onCast(level, finalLevel, caster, SOURCE, slot));
            IronGlyphBridgeImpl.place(family, request, frame.spawned, caster);
            ICastData castData = slot.getAdditionalCastData();
            // The client is sent the slot's cast data, such as the teleport destination set in
            // start.
            PacketDistributor.sendToPlayer(caster, new OnClientCastPacket(spell.getSpellId(),
                    castLevel, SOURCE, castData));
            return new IronGlyphBridge.ExecutionResult(IronGlyphBridge.Stage.COMPLETED, null, paid, castLevel);
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("[ImportedGlyphs] {} release failed {} its effect began: {}",
                    request.key(), effectStarted ? "after" : "before", exception.toString());
            LOGGER.debug("[ImportedGlyphs] charge failure", exception);
            Component why = Component.translatable("ars_n_spells.glyph.refused.failed",
                    spell.getDisplayName(caster));
            // A throw before the effect began, including one during payment, is a plain refusal.
            return effectStarted
                    ? new IronGlyphBridge.ExecutionResult(IronGlyphBridge.Stage.FAILED_AFTER_EFFECT, why, paid,
                            castLevel)
                    : IronGlyphBridge.ExecutionResult.refused(why);
        } finally {
            try {
                if (effectStarted) {
                    // The cooldown or recast is committed only when the effect began, whether or
                    // not it then threw. Bookkeeping errors are logged so they cannot hide the
                    // result.
                    IronGlyphBridgeImpl.commitRecastOrCooldown(spell, caster, real, hadRecast, request.applyCooldown());
                }
            } catch (RuntimeException | LinkageError bookkeeping) {
                LOGGER.warn("[ImportedGlyphs] {} cooldown bookkeeping failed: {}", request.key(), bookkeeping.toString());
            }
            // The detached slot is reset on every path out of the release.
            resetQuietly(slot);
            GlyphInvocationScope.exit(request.invocationId());
        }
    }

    @Override
    public void cancel() {
        // Cancelling after complete, or twice, does nothing.
        if (ended) {
            return;
        }
        ended = true;
        resetQuietly(slot);
    }

    @Override
    public boolean failed() {
        return failed;
    }

    private static void resetQuietly(@Nullable MagicData slot) {
        if (slot == null) {
            return;
        }
        try {
            slot.resetCastingState();
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.debug("[ImportedGlyphs] detached charge slot cleanup failed", exception);
        }
    }
}
