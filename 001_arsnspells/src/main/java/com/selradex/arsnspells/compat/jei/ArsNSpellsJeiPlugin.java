package com.selradex.arsnspells.compat.jei;

import com.selradex.arsnspells.client.jei.GlyphPressCategory;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.recipe.ViewerRecipeSet;
import com.selradex.arsnspells.registry.ModBlocksRegistry;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Glyph Press conversions in JEI.
 *
 * <p>When Iron's Spells is loaded, the plugin also hides Iron's Arcane Anvil recipes that JEI
 * generated from ANS proxy spells.
 */
@JeiPlugin
public class ArsNSpellsJeiPlugin implements IModPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArsNSpellsJeiPlugin.class);
    private static final ResourceLocation UID = new ResourceLocation("ars_n_spells", "jei_plugin");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new GlyphPressCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        try {
            // Start a fresh generation so every recipe of this build is registered once.
            RECIPES.clear();
            // Only the additions are registered at this stage. Hiding and unhiding happen later in
            // refresh(), once a runtime exists.
            ViewerRecipeSet.Plan<GlyphPressJeiRecipe> plan = RECIPES.next(GlyphPressJeiRecipe.build());
            if (!plan.add().isEmpty()) {
                registration.addRecipes(GlyphPressCategory.TYPE, plan.add());
            }
        } catch (Throwable t) {
            // A viewer-integration failure only degrades browsing, never the Press itself.
            LOGGER.warn("Could not list Glyph Press conversions in JEI; the Press itself is unaffected.", t);
        }
    }

    /**
     * Holds the generation JEI last showed, matched by GlyphPressJeiRecipe.key(), so refresh() can
     * work out a delta. It is static, so it is cleared both here at registration and when the
     * runtime goes away.
     */
    private static final ViewerRecipeSet<GlyphPressJeiRecipe> RECIPES = new ViewerRecipeSet<>(GlyphPressJeiRecipe::key);

    /**
     * Applies the delta between the previously shown generation and the current build:
     * dropped recipes are hidden, returning ones unhidden and new ones added. Unchanged
     * recipes are left alone.
     */
    private static void refresh(IJeiRuntime runtime) {
        ViewerRecipeSet.Plan<GlyphPressJeiRecipe> plan = RECIPES.next(GlyphPressJeiRecipe.build());
        // When no key was added, dropped or returned, the recipe manager is not touched.
        if (!plan.changes()) {
            return;
        }
        IRecipeManager manager = runtime.getRecipeManager();
        RecipeType<GlyphPressJeiRecipe> type = GlyphPressCategory.TYPE;
        // A row whose key changed appears twice: its old key is hidden and its new key is added.
        // Empty lists are skipped rather than passed to the manager.
        if (!plan.hide().isEmpty()) {
            manager.hideRecipes(type, plan.hide());
        }
        if (!plan.unhide().isEmpty()) {
            manager.unhideRecipes(type, plan.unhide());
        }
        if (!plan.add().isEmpty()) {
            manager.addRecipes(type, plan.add());
        }
    }

    /** Withdraws the refresh signal, then forgets the shown generation. */
    @Override
    public void onRuntimeUnavailable() {
        // The signal is withdrawn first, so a late refresh cannot reach the runtime that is going
        // away. Clearing RECIPES makes the next registration start from an empty generation.
        GlyphBehavior.setViewerRefresh(null);
        RECIPES.clear();
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(ModBlocksRegistry.GLYPH_PRESS_ITEM.get(), GlyphPressCategory.TYPE);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // Rebuild on the client thread whenever the viewer refresh signal fires.
        GlyphBehavior.setViewerRefresh(
                () -> Minecraft.m_91087_().execute(() -> {
                    try {
                        refresh(runtime);
                    } catch (Throwable t) {
                        LOGGER.warn("Could not refresh Glyph Press conversions in JEI; the Press itself is unaffected.", t);
                    }
                }));
        // The refresh signal is installed whether or not Iron's Spells is loaded. Only the proxy
        // hiding depends on it.
        if (!IronsCompat.isLoaded()) {
            return;
        }
        try {
            int hidden = IronsProxyRecipeHider.hideProxyRecipes(runtime);
            if (hidden > 0) {
                LOGGER.debug("Hid {} Iron's Arcane Anvil recipe(s) generated from ANS proxy spells", hidden);
            }
        } catch (Throwable t) {
            // A viewer-integration failure only degrades browsing, never the anvil.
            LOGGER.warn("Could not hide ANS proxy recipes from JEI; ars_cross_* entries may be visible "
                    + "in the Arcane Anvil category. This is cosmetic and safe to ignore.", t);
        }
    }
}
