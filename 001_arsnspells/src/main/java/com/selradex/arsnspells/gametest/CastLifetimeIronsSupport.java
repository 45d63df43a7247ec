package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.compat.irons.glyph.IronTargetingScope;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile;
import io.redspace.ironsspellbooks.entity.spells.AoeEntity;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Iron's Spellbooks helpers for the lifetime tests: the mana regen attribute and the
 * projectiles and areas a player owns.
 */
final class CastLifetimeIronsSupport {

    private CastLifetimeIronsSupport() {
    }

    static double disableIronsRegen(ServerPlayer player) {
        AttributeInstance regen =
            player.m_21051_(AttributeRegistry.MANA_REGEN.get());
        // A player without the attribute yields NaN, which makes the later restore a no-op.
        if (regen == null) return Double.NaN;
        // This value is written back by restoreIronsRegen.
        double before = regen.m_22115_();
        regen.m_22100_(0.0D);
        return before;
    }

    static void restoreIronsRegen(ServerPlayer player, double base) {
        AttributeInstance regen =
            player.m_21051_(AttributeRegistry.MANA_REGEN.get());
        // Non-finite bases are skipped, covering both the NaN from a regen run and a missing
        // attribute.
        if (regen != null && Double.isFinite(base)) regen.m_22100_(base);
    }

    /**
     * Fails with a linkage error when any entity other than the player joins a server level
     * while an Iron's targeting scope is active. Closing the handle removes the listener.
     */
    static AutoCloseable armSpawnLinkage(ServerPlayer player) {
        Consumer<EntityJoinLevelEvent> listener = (event) -> {
            if (event.getLevel().m_5776_() || event.getEntity() == player) return;
            // Only joins that happen while a targeting scope is open are faulted, so ordinary
            // spawns outside a cast pass through.
            if (IronTargetingScope.current() == null) return;
            throw new NoSuchFieldError("ANS GameTest linkage fault: "
                + event.getEntity().m_6095_());
        };
        // HIGHEST priority lets this listener see a join before lower-priority listeners act on
        // it.
        MinecraftForge.EVENT_BUS.addListener(
            EventPriority.HIGHEST, false,
            EntityJoinLevelEvent.class, listener);
        // Unregistering needs the same consumer instance that was added.
        return () -> MinecraftForge.EVENT_BUS.unregister(listener);
    }

    static int projectilesOwnedBy(ServerPlayer player, AABB box) {
        // Only projectiles whose owner is this exact player instance are counted, so other
        // casters' projectiles in the box are ignored.
        return player.m_9236_().m_6443_(
            AbstractMagicProjectile.class,
            box, (projectile) -> projectile.m_19749_() == player).size();
    }

    /** Counts Iron's area effects owned by the player inside the box. */
    static int areasOwnedBy(ServerPlayer player, AABB box) {
        return player.m_9236_().m_6443_(
            AoeEntity.class,
            box, (area) -> area.m_19749_() == player).size();
    }

    static float health(LivingEntity entity) {
        return entity.m_21223_();
    }
}
