package com.selradex.arsnspells.compat.irons.glyph;

import com.selradex.arsnspells.glyph.GlyphChildren;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Static entry and exit for glyph child casts, plus the server tick that starts pending children and
 * finishes those whose cast has ended.
 */
public final class IronsGlyphChildHooks {

    /** Enters a child invocation scope when the player has glyph children; {@code null} otherwise. */
    public static IronTargetingScope.Scope enter(ServerPlayer player, AbstractSpell recorded) {
        // Without children for this player there is no scope and no invoker call.
        if (player == null || GlyphChildren.of(player.m_20148_()) == null) {
            return null;
        }
        return IronsGlyphInvoker.enterChildInvocation(player, recorded);
    }

    public static void exit(IronTargetingScope.Scope scope, boolean effectReached, boolean finalInvocation) {
        IronsGlyphInvoker.exitChildInvocation(scope, effectReached, finalInvocation);
    }

    /**
     * Server-thread completion and watchdog tick. A child that has not started within 40 ticks, or
     * whose caster is gone, is finished unsuccessfully.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        List<GlyphChildren.Child> children = GlyphChildren.all();
        if (children.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        for (GlyphChildren.Child child : children) {
            ServerPlayer caster = child.invocation.caster();
            // A null caster, or one failing either check, finishes the child as failed before
            // MagicData is read.
            if (caster == null || caster.m_213877_() || caster.m_9232_()) {
                GlyphChildren.finish(child, false, server);
                continue;
            }
            MagicData data = MagicData.getPlayerMagicData(caster);
            if (!child.started) {
                if (child.pendingStart != null && !data.isCasting()) {
                    // Start the pending child once the caster is no longer casting.
                    Consumer<GlyphChildren.Child> start = child.pendingStart;
                    // If the callback leaves started false, the child fails at once instead of
                    // waiting out the watchdog.
                    start.accept(child);
                    if (!child.started) {
                        GlyphChildren.finish(child, false, server);
                    }
                    continue;
                }
                // Only ticks spent unstarted and unstartable count; the 41st such tick (waitTicks
                // 41 > 40) finishes the child.
                if (++child.waitTicks > 40) {
                    GlyphChildren.finish(child, false, server);
                }
                continue;
            }
            // Still running only while the caster casts this exact spell from the same slot; a
            // different spell or slot ends the child.
            boolean running = data.isCasting()
                    && child.spell.toString().equals(data.getCastingSpellId())
                    && child.slotTag.equals(data.getCastingEquipmentSlot());
            if (!running) {
                // Success is whatever child.completed holds when the cast stops.
                GlyphChildren.finish(child, child.completed, server);
            }
        }
    }
}
