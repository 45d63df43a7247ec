package com.selradex.arsnspells.client;

public final class ManaBarVisibility {
    private ManaBarVisibility() {}

    /**
     * A NaN or infinite max never hides the bar. The max is truncated: with a max of 99.7, a
     * synced mana of 99 already hides it.
     */
    public static boolean shouldHideContextualBar(boolean contextual, boolean holdingCastingItem, int syncedMana,
                                                  double maxMana) {
        return contextual && !holdingCastingItem && Double.isFinite(maxMana) && maxMana >= 0
                && syncedMana >= (int) maxMana;
    }
}
