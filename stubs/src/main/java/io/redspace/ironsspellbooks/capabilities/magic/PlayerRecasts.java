// Stand-in for Iron's Spells' PlayerRecasts: the recasts a player has left, per spell id. A stand-in written
// from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerRecasts {
    private final Map<String, Integer> remaining = new ConcurrentHashMap<>();

    public boolean hasRecastForSpell(String spellId) {
        return remaining.getOrDefault(spellId, 0) > 0;
    }

    /** Uses up one recast; the spell is dropped when none are left. */
    public void decrementRecastCount(String spellId) {
        remaining.computeIfPresent(spellId, (id, count) -> count > 1 ? count - 1 : null);
    }

    public int getRemainingRecastsForSpell(String spellId) {
        return remaining.getOrDefault(spellId, 0);
    }
}
