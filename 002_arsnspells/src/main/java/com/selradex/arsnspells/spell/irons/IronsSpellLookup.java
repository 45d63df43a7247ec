package com.selradex.arsnspells.spell.irons;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Exact-id lookup against {@link SpellRegistry}. Returns {@code null}
 * rather than Iron's {@code none()} fallback so a missing Irons spell is detectable.
 */
public final class IronsSpellLookup {
    private IronsSpellLookup() {}

    /**
     * The {@link AbstractSpell} registered under {@code id}, or {@code null} if the id is
     * null, not registered under exactly that id, or the registry returns the none-fallback.
     */
    @Nullable
    public static AbstractSpell lookupExact(@Nullable ResourceLocation id) {
        // A null id resolves to nothing without reaching the registry.
        if (id == null) return null;
        AbstractSpell spell = SpellRegistry.getSpell(id);
        // Both the none-fallback and a spell whose own id differs from the requested one count as
        // unresolved.
        return spell != null && spell != SpellRegistry.none() && id.equals(spell.getSpellResource())
                ? spell : null;
    }

    /** {@code true} if {@code id} resolves to a real Iron's spell via exact lookup. */
    public static boolean resolvable(@Nullable ResourceLocation id) {
        return lookupExact(id) != null;
    }
}
