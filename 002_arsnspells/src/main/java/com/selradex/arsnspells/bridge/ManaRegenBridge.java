/*
 * Converts a regeneration amount both ways through a shared measure, mana per second. An Ars
 * nominal point is worth 20 / REGEN_INTERVAL per second, and an Iron's mana_regen point is worth
 * ironsPerPointPerSecond. The cross-system multiplier scales the result in both directions.
 */
package com.selradex.arsnspells.bridge;

import com.hollingsworth.arsnouveau.setup.config.ServerConfig;
import com.selradex.arsnspells.compat.irons_spells.IronsRegenSettings;
import com.selradex.arsnspells.config.AnsConfig;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import net.minecraft.server.level.ServerPlayer;

/**
 * Converts a mana-regeneration bonus of one mod into the other's, so that the converted bonus
 * delivers as much mana per second as the original, times {@code cross_system_regen_multiplier}.
 * Conversion rates between the pools are the caller's to apply.
 *
 * <p>Ars adds its nominal regeneration on every {@code REGEN_INTERVAL}-th tick. Iron's adds, every
 * {@link IronsRegenSettings#regenTicks()} ticks, one hundredth of a pool per point of
 * {@code mana_regen}, times its own regen multiplier; the pool is the player's {@code max_mana}
 * under {@code EQUAL_EFFECT}, and {@code cross_system_regen_reference_pool} under
 * {@code REFERENCE_POOL}. Every value is read live, so a changed setting changes the next
 * conversion.
 */
public final class ManaRegenBridge {
    /** The share of its pool Iron's regenerates per call and point of {@code mana_regen}. */
    private static final double IRONS_POOL_SHARE = 0.01D;
    private static final double TICKS_PER_SECOND = 20.0D;

    private ManaRegenBridge() {}

    /** Ars mana that one point of nominal Ars regeneration delivers per second. */
    public static double liveArsRealPerNominal() {
        // Math.max(1, …) keeps an interval of 0 from dividing by zero; an interval of 5 gives 20 /
        // 5 = 4 Ars mana per second for each nominal point.
        return TICKS_PER_SECOND / Math.max(1, ServerConfig.REGEN_INTERVAL.get());
    }

    /** The Iron's {@code mana_regen} amount that delivers what {@code arsAmount} of Ars regeneration does. */
    public static double convertArsToIrons(double arsAmount, ServerPlayer player) {
        double perPoint = ironsPerPointPerSecond(player);
        // Where Iron's regenerates nothing, no amount of its attribute can carry Ars regeneration.
        if (!(perPoint > 0.0D) || !Double.isFinite(perPoint)) {
            // Written as !(perPoint > 0) so that NaN also takes this branch; a negative or zero
            // rate returns 0 as well.
            return 0.0D;
        }
        // With regenTicks 10, an Iron's multiplier of 1 and max_mana 100, one point is worth 20 /
        // 10 × 100 × 0.01 = 2 per second. Then 3 nominal Ars at interval 5 gives 3 × 4 × 1 / 2 = 6
        // mana_regen when the cross multiplier is 1.
        return arsAmount * liveArsRealPerNominal() * AnsConfig.CROSS_SYSTEM_REGEN_MULTIPLIER.get() / perPoint;
    }

    /** The nominal Ars regeneration that delivers what {@code ironsAmount} of {@code mana_regen} does. */
    public static double convertIronsToArs(double ironsAmount, ServerPlayer player) {
        // No guard is needed, since liveArsRealPerNominal is always positive; with the numbers
        // above, 6 mana_regen gives 6 × 2 × 1 / 4 = 3 nominal Ars.
        return ironsAmount * ironsPerPointPerSecond(player) * AnsConfig.CROSS_SYSTEM_REGEN_MULTIPLIER.get()
                / liveArsRealPerNominal();
    }

    /** Iron's mana one point of {@code mana_regen} delivers per second for this player. */
    private static double ironsPerPointPerSecond(ServerPlayer player) {
        // Any setting other than the exact string "REFERENCE_POOL" uses the player's live
        // max_mana, so the rate follows that player's pool size.
        double pool = "REFERENCE_POOL".equals(AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION.get())
                ? AnsConfig.CROSS_SYSTEM_REGEN_REFERENCE_POOL.get()
                : player.getAttributeValue(AttributeRegistry.MAX_MANA);
        return TICKS_PER_SECOND / IronsRegenSettings.regenTicks() * pool * IRONS_POOL_SHARE
                * IronsRegenSettings.multiplier();
    }
}
