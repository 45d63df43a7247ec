/*
 * Registers a fixed pool of proxy Iron's spells under the ars_n_spells namespace and converts
 * between a pool id and its spell id in both directions. PROXIES fills only inside register, so
 * get returns null for every id until register has run. spellId and poolIdOf work on strings alone
 * and need no registration, so they agree with the registered ids only because both build the path
 * from the same PREFIX.
 */
package com.selradex.arsnspells.spell.irons;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * The proxy Iron's spells that stand for Ars spells bound into Iron's books, one per pool id:
 * {@code ars_n_spells:ars_cross_<pool id>}, counted from 1.
 */
public final class ArsCrossProxyRegistry {
    private static final String PREFIX = "ars_cross_";
    /** How many proxies there are, so how many Ars spells one book can hold. */
    public static final int POOL_SIZE = 8;
    /**
     * The deferred suppliers in pool-id order, so list index poolId - 1 holds that id's proxy.
     */
    private static final List<Supplier<ArsCrossProxySpell>> PROXIES = new ArrayList<>();

    private ArsCrossProxyRegistry() {}

    /** Puts the proxies into Iron's spell registry when it fills; called only with Iron's loaded. */
    public static void register(IEventBus modBus) {
        DeferredRegister<AbstractSpell> spells = DeferredRegister.create(SpellRegistry.SPELL_REGISTRY_KEY, "ars_n_spells");
        for (int poolId = 1; poolId <= POOL_SIZE; poolId++) {
            // A fresh effectively final copy for the lambda, because the loop variable changes and
            // cannot be captured.
            int id = poolId;
            PROXIES.add(spells.register(PREFIX + id, () -> new ArsCrossProxySpell(id)));
        }
        // Attaching the register to the mod bus is what makes the entries exist, and the suppliers
        // in PROXIES resolve only after Iron's registry has filled.
        spells.register(modBus);
    }

    /** The registered proxy of this pool id, or null. */
    @Nullable
    public static AbstractSpell get(int poolId) {
        // Ids outside 1..size give null instead of an index error, and so does any id before
        // register runs, while the list is still empty. Pool id 3 reads index 2.
        return poolId < 1 || poolId > PROXIES.size() ? null : PROXIES.get(poolId - 1).get();
    }

    public static ResourceLocation spellId(int poolId) {
        return ResourceLocation.fromNamespaceAndPath("ars_n_spells", PREFIX + poolId);
    }

    /** The pool id a proxy spell id names; 0 for any other spell. */
    public static int poolIdOf(ResourceLocation ironsSpellId) {
        String path = ironsSpellId.getPath();
        if (!"ars_n_spells".equals(ironsSpellId.getNamespace()) || !path.startsWith(PREFIX)) return 0;
        try {
            // The text after the prefix must be a whole integer. ars_cross_5 gives 5, ars_cross_x
            // reaches the catch and gives 0, and ars_cross_-2 is clamped to 0. Ids above
            // POOL_SIZE, such as ars_cross_12, come back unchanged.
            return Math.max(0, Integer.parseInt(path.substring(PREFIX.length())));
        } catch (NumberFormatException notAProxy) {
            return 0;
        }
    }
}
