// Stand-in for Iron's Spells' SummonManager: which summons belong to which owner. A stand-in written from this mod's
// call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

public final class SummonManager {
    private static final Map<UUID, Set<UUID>> SUMMONS = new ConcurrentHashMap<>();

    private SummonManager() {}

    public static void addSummon(Entity owner, Entity summon) {
        SUMMONS.computeIfAbsent(owner.getUUID(), id -> ConcurrentHashMap.newKeySet()).add(summon.getUUID());
    }

    /** The owner's summons by UUID, or null for an owner that never summoned. */
    public static Set<UUID> getSummons(Entity owner) {
        return SUMMONS.get(owner.getUUID());
    }
}
