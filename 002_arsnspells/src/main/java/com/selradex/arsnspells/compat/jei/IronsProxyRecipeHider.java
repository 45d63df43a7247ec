/*
 * Hides from JEI the Arcane Anvil recipes whose output is a scroll of one of the mod's proxy
 * spells. The entry method looks up the anvil recipe type by id. If JEI does not know that type,
 * nothing is hidden and 0 is returned. Otherwise a generic helper builds one output focus for each
 * proxy spell at each of its levels. It then asks JEI's recipe manager for the recipes that match
 * any of those foci and hides them all in one call. The count returned is how many recipes
 * matched.
 */
package com.selradex.arsnspells.compat.jei;

import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.spell.irons.ArsCrossProxyRegistry;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Iron's generates an Arcane Anvil recipe for every spell in its registry, ANS's proxy spells
 * ({@code ars_n_spells:ars_cross_*}) among them; those are not for players to craft, so they are hidden.
 */
final class IronsProxyRecipeHider {
    private static final ResourceLocation ARCANE_ANVIL = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "arcane_anvil");

    private IronsProxyRecipeHider() {}

    /** Hides the Arcane Anvil recipes that make a scroll of a proxy spell; returns how many were hidden. */
    static int hideProxyRecipes(IJeiRuntime runtime) {
        // The generic helper receives the type's own parameter T, so the lookup result and the
        // hide call use the same recipe class.
        return runtime.getJeiHelpers().getRecipeType(ARCANE_ANVIL).map(type -> hide(runtime, type)).orElse(0);
    }

    private static <T> int hide(IJeiRuntime runtime, RecipeType<T> type) {
        List<IFocus<ItemStack>> proxyScrolls = new ArrayList<>();
        for (AbstractSpell spell : SpellRegistry.REGISTRY) {
            // Spells whose pool id is 0 are skipped, so only spells the proxy registry gives a
            // pool id get foci.
            if (ArsCrossProxyRegistry.poolIdOf(spell.getSpellResource()) == 0) continue;
            // Each level's scroll is its own stack, so a spell with levels 1 to 3 adds three foci.
            for (int level = spell.getMinLevel(); level <= spell.getMaxLevel(); level++) {
                proxyScrolls.add(runtime.getJeiHelpers().getFocusFactory().createFocus(RecipeIngredientRole.OUTPUT,
                        VanillaTypes.ITEM_STACK, IronGlyphBridges.get().scrollStack(spell.getSpellResource(), level)));
            }
        }
        // With no proxy spell in the registry there is nothing to look up or hide.
        if (proxyScrolls.isEmpty()) return 0;
        IRecipeManager manager = runtime.getRecipeManager();
        List<T> proxies = manager.createRecipeLookup(type).limitFocus(proxyScrolls).get().toList();
        // hideRecipes is called only with matches. The size returned counts the recipes the lookup
        // found.
        if (!proxies.isEmpty()) manager.hideRecipes(type, proxies);
        return proxies.size();
    }
}
