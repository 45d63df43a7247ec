// Stand-in for Iron's Spells' PlayerCooldowns: the ticks left on each spell's cooldown. A stand-in written
// from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerCooldowns {
    private final Map<String, Integer> remaining = new ConcurrentHashMap<>();

    public boolean isOnCooldown(AbstractSpell spell) {
        return remaining.getOrDefault(spell.getSpellId(), 0) > 0;
    }

    public void addCooldown(AbstractSpell spell, int ticks) {
        if (ticks > 0) remaining.put(spell.getSpellId(), ticks);
    }

    /** Counts every cooldown down by one tick and drops the finished ones. */
    public void tick() {
        remaining.replaceAll((id, ticks) -> ticks - 1);
        remaining.values().removeIf(ticks -> ticks <= 0);
    }

    public void clearCooldowns() {
        remaining.clear();
    }
}
