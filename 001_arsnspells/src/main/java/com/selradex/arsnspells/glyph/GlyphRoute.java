package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.compat.SanctifiedLegacyCompat;

import net.minecraft.server.level.ServerPlayer;

/**
 * The costing route an Imported Rune spends by.
 */
public enum GlyphRoute {
    /** Ordinary mana; the default. */
    MANA,

    /** Life-point costing, for a player whose Cursed Ring cost path is active. */
    LP,

    /** Native aura, for a player whose Virtue aura cost path is active. */
    AURA_NATIVE;

    /**
     * The route a recipe would spend by for {@code player} right now. Aura is checked before LP;
     * a player who satisfies neither spends ordinary mana. Falls back to {@link #MANA} on any
     * probe failure.
     */
    public static GlyphRoute decide(ServerPlayer player) {
        try {
            // A throw from this call or from either probe below falls through to MANA.
            SanctifiedLegacyCompat.freshState(player);
            // Aura is probed first, so a player with both the aura and the Cursed Ring paths
            // active always gets AURA_NATIVE, never LP.
            if (SanctifiedLegacyCompat.isVirtueAuraCostPathActive(player)) {
                return AURA_NATIVE;
            }
            if (SanctifiedLegacyCompat.isCursedRingCostPathActive(player)) {
                return LP;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Fail closed to Mana: a probe failure must never grant an aura route.
        }
        return MANA;
    }

    /**
     * Whether this player's current covenant services native aura. False when the probe fails.
     */
    public static boolean auraProviderServices(ServerPlayer player) {
        try {
            return SanctifiedLegacyCompat.isCovenantNativeVirtueEligible(player);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Whether the route may be spent at this moment, and the refusal to surface if not. A recipe
     * admitted under one route is refused when the live route has moved; an aura-admitted recipe
     * additionally needs a provider that services native aura.
     *
     * @return the translation key of the refusal, or {@code null} when the route stands
     */
    public static String refusal(ServerPlayer player, GlyphRoute admitted) {
        // A recipe admitted without a route is never refused here.
        if (admitted == null) {
            return null;
        }
        // The route is decided again live, so a probe failure now reads as MANA and refuses an LP
        // or aura admission as route_changed.
        GlyphRoute now = decide(player);
        if (now != admitted) {
            return "message.ars_n_spells.glyph.refused.route_changed";
        }
        if (admitted == AURA_NATIVE && !auraProviderServices(player)) {
            return "message.ars_n_spells.glyph.refused.aura_unsupported";
        }
        return null;
    }
}
