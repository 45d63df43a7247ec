/*
 * Holds the effective mana mode in a volatile field and hands out the two pool bridges. The Ars
 * bridge is created with the class; the Iron's bridge is built the first time it is asked for
 * while Iron's is loaded. getBridge and routedArsPool both decide through ironsPays(currentMode).
 * The first returns the pool that pays, and the second tells whether a player's Ars cap is
 * redirected, which a NativeManaAccess scope switches off. refreshMode sets the field from the
 * config, and applyServerMode sets it from a mode name a server sends.
 */
package com.selradex.arsnspells.bridge;

import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.config.ManaUnificationMode;
import com.selradex.arsnspells.contract.ResourceUnit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The live mana-unification mode and the bridges to the two pools.
 *
 * <p>The mode is read from the config only by {@link #refreshMode()}, so a config value takes
 * effect when the settings path (or a config load) refreshes it. The effective mode can differ
 * from the configured one: without Iron's Spellbooks, or with unification switched off, each pool
 * pays for itself ({@code disabled}).
 *
 * <p>Which pool pays: {@code iss_primary} and {@code hybrid} take every cost from Iron's pool,
 * {@code ars_primary} from Ars's pool; under {@code separate} and {@code disabled} each mod pays
 * from its own. The prices themselves (conversion rates and policy, the dual-cost shares) are
 * {@code StandardQuotePolicy}'s.
 */
public final class BridgeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeManager.class);

    private static final IManaBridge ARS = new ArsManaBridge();
    /** Made on first use, and only when Iron's Spellbooks is loaded. */
    private static volatile IManaBridge irons;
    /**
     * It starts as DISABLED, so no pool is routed until the first refreshMode or applyServerMode
     * call.
     */
    private static volatile ManaUnificationMode currentMode = ManaUnificationMode.DISABLED;

    private BridgeManager() {}

    /** Re-reads the configured mode; until the config loads, the mode in force stays. */
    public static void refreshMode() {
        ManaUnificationMode resolved;
        try {
            // Iron's being absent or unification being off wins over the named mode; with both in
            // place, the name "hybrid" resolves to HYBRID and an unknown name falls to DISABLED
            // through byName.
            resolved = !isIronsSpellbooksLoaded() || !AnsConfig.ENABLE_MANA_UNIFICATION.get()
                    ? ManaUnificationMode.DISABLED
                    : byName(AnsConfig.MANA_UNIFICATION_MODE.get());
        } catch (IllegalStateException notLoaded) {
            return;
        }
        // A change is logged but every call stores the result, so repeated reloads with the same
        // value add nothing to the log.
        if (resolved != currentMode) {
            LOGGER.info("Mana unification mode: {} -> {}", currentMode.getConfigName(), resolved.getConfigName());
        }
        currentMode = resolved;
    }

    public static ManaUnificationMode getCurrentMode() {
        return currentMode;
    }

    /** A remote client takes the server's effective mode, as the settings snapshot names it. */
    public static void applyServerMode(String mode) {
        // The name is taken as given, with no check that Iron's is loaded here; getBridge and
        // routedArsPool still fall back when the Iron's bridge is null.
        currentMode = byName(mode);
    }

    public static boolean isIronsSpellbooksLoaded() {
        return IronsCompat.isLoaded();
    }

    /** The pool that pays under the current mode. */
    public static IManaBridge getBridge() {
        IManaBridge ironsPool = getNativeIronsBridge();
        // An Iron's-paying mode without Iron's loaded still yields the Ars bridge, because the
        // Iron's bridge is then null.
        return ironsPool != null && ironsPays(currentMode) ? ironsPool : ARS;
    }

    public static IManaBridge getNativeArsBridge() {
        return ARS;
    }

    /** Iron's own pool, or {@code null} when Iron's Spellbooks is not loaded. */
    @Nullable
    public static IManaBridge getNativeIronsBridge() {
        // The check and the assignment are not locked together; IronsManaBridge has no fields, so
        // a second instance built by another thread behaves exactly like the first.
        if (irons == null && isIronsSpellbooksLoaded()) {
            irons = new IronsManaBridge();
        }
        return irons;
    }

    /** The pool of {@code unit}'s own, or {@code null} for a resource that is not mana or not loaded. */
    @Nullable
    public static IManaBridge getNativeBridge(ResourceUnit unit) {
        // Any unit other than the two mana pools gets null, which CastLedger's PlayerPools reads
        // as a 0 balance and a skipped adjustment.
        return switch (unit) {
            case ARS_MANA -> ARS;
            case IRONS_MANA -> getNativeIronsBridge();
            default -> null;
        };
    }

    /**
     * The pool a player's Ars mana cap stands for: Iron's, where Iron's pays for both mods, unless
     * {@link NativeManaAccess} has opened the cap's own; {@code null} when the cap is its own pool.
     */
    @Nullable
    public static IManaBridge routedArsPool(@Nullable LivingEntity entity) {
        // A redirect needs three things: a mode in which Iron's pays, Iron's loaded, and a server
        // player whose Ars pool has no NativeManaAccess scope open on this thread. A non-player or
        // a client-side entity always gets null.
        IManaBridge ironsPool = ironsPays(currentMode) ? getNativeIronsBridge() : null;
        return ironsPool != null && entity instanceof ServerPlayer player
                && !NativeManaAccess.isNative(player, ResourceUnit.ARS_MANA) ? ironsPool : null;
    }

    /** Whether Iron's pool pays for both mods under {@code mode}. */
    public static boolean ironsPays(ManaUnificationMode mode) {
        // Every other mode returns false, so Ars's pool then pays for Ars casts.
        return mode == ManaUnificationMode.ISS_PRIMARY || mode == ManaUnificationMode.HYBRID;
    }

    /** An unknown name is no unification, so a bad value never routes a pool. */
    private static ManaUnificationMode byName(String name) {
        // Names are compared with String.equals, so a match must be exact, including case.
        for (ManaUnificationMode mode : ManaUnificationMode.values()) {
            if (mode.getConfigName().equals(name)) {
                return mode;
            }
        }
        return ManaUnificationMode.DISABLED;
    }
}
