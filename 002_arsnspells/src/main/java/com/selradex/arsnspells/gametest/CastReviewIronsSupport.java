package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.glyph.runtime.GlyphInvocationScope;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile;
import io.redspace.ironsspellbooks.entity.spells.AoeEntity;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Fault injection and Iron's helpers for the cast review game tests.
 */
final class CastReviewIronsSupport {
    private CastReviewIronsSupport() {}

    enum Fault {
        // Throws an IllegalStateException from the player's cast event of the spell.
        CAST_EVENT,
        // Throws an IllegalStateException when an entity joins the level during an invocation.
        SPAWN,
        // As SPAWN, but throws an Error that is not an Exception.
        SPAWN_LINKAGE,
        // Throws an Error that is not an Exception when a projectile owned by the player joins.
        OWNED_PROJECTILE_LINKAGE
    }

    /**
     * Registers a listener at HIGHEST priority that throws on the given occurrence of the fault.
     * Closing the returned handle unregisters it.
     */
    static AutoCloseable arm(ServerPlayer player, Fault fault, String spellId, int occurrence) {
        // Occurrences seen so far.
        int[] seen = new int[]{0};
        // seen is a one-element array because a lambda may only capture effectively final locals.
        // Each arm call has its own counter. The fault fires on exactly the occurrence-th match
        // and never again, and an occurrence below 1 never fires.
        if (fault == Fault.CAST_EVENT) {
            Consumer<SpellOnCastEvent> listener = event -> {
                if (event.getEntity() != player || !spellId.equals(event.getSpellId())) {
                    return;
                }
                // Counts only this player's casts of this spell.
                if (++seen[0] == occurrence) {
                    throw new IllegalStateException("ANS GameTest fault at the cast event of " + spellId);
                }
            };
            // HIGHEST runs the fault before other listeners; false means cancelled events are not
            // delivered.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, SpellOnCastEvent.class, listener);
            // Unregistering needs the same lambda instance that was added.
            return () -> NeoForge.EVENT_BUS.unregister(listener);
        }
        if (fault == Fault.OWNED_PROJECTILE_LINKAGE) {
            // Only projectiles owned by the player count, whether or not an invocation is active.
            Consumer<EntityJoinLevelEvent> owned = event -> {
                // Only server-side joins count, so client copies cannot advance the counter.
                if (event.getLevel().isClientSide()) {
                    return;
                }
                if (event.getEntity() instanceof Projectile projectile
                        && projectile.getOwner() == player
                        && ++seen[0] == occurrence) {
                    // NoSuchFieldError is a LinkageError, so handlers that catch only Exception
                    // let it through.
                    throw new NoSuchFieldError("ANS GameTest linkage fault: " + spellId + " released "
                            + event.getEntity().getType());
                }
            };
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, EntityJoinLevelEvent.class, owned);
            return () -> NeoForge.EVENT_BUS.unregister(owned);
        }
        Consumer<EntityJoinLevelEvent> listener = event -> {
            if (event.getLevel().isClientSide()) {
                return;
            }
            // The player's own join and joins outside an invocation are ignored, so only entities
            // spawned during an invocation count.
            if (event.getEntity() == player || !GlyphInvocationScope.active()) {
                return;
            }
            if (++seen[0] == occurrence) {
                if (fault == Fault.SPAWN_LINKAGE) {
                    throw new NoSuchFieldError("ANS GameTest linkage fault after " + spellId
                            + " spawned " + event.getEntity().getType());
                }
                throw new IllegalStateException("ANS GameTest fault after " + spellId
                        + " spawned " + event.getEntity().getType());
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, EntityJoinLevelEvent.class, listener);
        return () -> NeoForge.EVENT_BUS.unregister(listener);
    }

    /** Unregisters an armed fault, ignoring any failure to do so. */
    static void disarm(AutoCloseable fault) {
        // close() is declared to throw Exception; an Error still propagates.
        try {
            fault.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the base of the player's Iron's mana regeneration to zero. Returns the previous base
     * so it can be restored, or NaN if the player has no such attribute.
     */
    static double disableIronsRegen(ServerPlayer player) {
        AttributeInstance regen = player.getAttribute(AttributeRegistry.MANA_REGEN);
        // NaN marks nothing to restore; restoreIronsRegen skips any non-finite base.
        if (regen == null) {
            return Double.NaN;
        }
        double before = regen.getBaseValue();
        regen.setBaseValue(0);
        return before;
    }

    static void restoreIronsRegen(ServerPlayer player, double base) {
        AttributeInstance regen = player.getAttribute(AttributeRegistry.MANA_REGEN);
        // Also rejects the NaN from disableIronsRegen, so a player without the attribute is left
        // as is.
        if (regen != null && Double.isFinite(base)) {
            regen.setBaseValue(base);
        }
    }

    /** Counts Iron's magic projectiles in the box that are owned by the player. */
    static int projectilesOwnedBy(ServerPlayer player, AABB box) {
        // Owner is compared by identity, so only projectiles owned by this exact player instance
        // count.
        return player.level().getEntitiesOfClass(AbstractMagicProjectile.class, box,
                projectile -> projectile.getOwner() == player).size();
    }

    /** Counts Iron's area entities in the box that are owned by the player. */
    static int areasOwnedBy(ServerPlayer player, AABB box) {
        return player.level().getEntitiesOfClass(AoeEntity.class, box,
                area -> area.getOwner() == player).size();
    }
}
