package com.selradex.arsnspells.contract;

import java.util.UUID;

/** A feature's player-scoped cleanup seam. */
public interface FeatureCleanup {

    /** Remove every piece of state this feature owns for the player. */
    void removeAll(UUID playerId);
}
