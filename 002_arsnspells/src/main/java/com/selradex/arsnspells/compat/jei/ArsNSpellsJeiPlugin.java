/*
 * Registers a JEI category for Glyph Press conversions and keeps its recipes in step with
 * GlyphPressRecipes while JEI is running. registerRecipes resets the RECIPES tracker and adds the
 * first plan it produces. onRuntimeAvailable gives GlyphPressRecipes a refresh callback and an
 * open-category callback, then runs one refresh. Each refresh asks the tracker for a plan against
 * the current entries and passes its hide, unhide and add lists to JEI. onRuntimeUnavailable
 * removes both callbacks and clears the tracker, and when Iron's is loaded a further step hides
 * anvil recipes made from proxy spells.
 */
package com.selradex.arsnspells.compat.jei;

import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.glyph.recipe.GlyphPressRecipes;
import com.selradex.arsnspells.glyph.recipe.ViewerRecipeSet;
import com.selradex.arsnspells.registry.ModBlocksRegistry;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point. Contributes the {@link GlyphPressRecipeCategory}. At runtime it additionally hides the
 * Iron's Arcane Anvil recipes that are generated from ANS proxy spells ({@link IronsProxyRecipeHider}).
 */
@JeiPlugin
public class ArsNSpellsJeiPlugin implements IModPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArsNSpellsJeiPlugin.class);
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("ars_n_spells", "jei_plugin");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new GlyphPressRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Clearing first makes this plan start from no remembered entries, so a new registration
        // is not compared against recipes from an earlier JEI session.
        RECIPES.clear();
        ViewerRecipeSet.Plan<GlyphPressRecipes.Entry> plan = RECIPES.next(GlyphPressRecipes.entries());
        if (!plan.add().isEmpty()) registration.addRecipes(GlyphPressRecipeCategory.TYPE, plan.add());
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(ModBlocksRegistry.GLYPH_PRESS_ITEM.get(), GlyphPressRecipeCategory.TYPE);
    }

    @Override
    public void onRuntimeUnavailable() {
        // Both callbacks hold the old runtime, so they are removed before GlyphPressRecipes can
        // call into a runtime that is gone.
        GlyphPressRecipes.setViewerRefresh(null);
        GlyphPressRecipes.setViewerOpen(null);
        RECIPES.clear();
    }

    /** Last-registered conversion identities, retained to compute the change set on refresh. */
    private static final ViewerRecipeSet<GlyphPressRecipes.Entry> RECIPES = new ViewerRecipeSet<>(
            GlyphPressRecipes.Entry::viewerKey);

    /** Applies the hide, unhide and add changes required by the current recipe set. */
    private static void refresh(IJeiRuntime runtime) {
        ViewerRecipeSet.Plan<GlyphPressRecipes.Entry> plan = RECIPES.next(GlyphPressRecipes.entries());
        // With no changes the method returns before touching the recipe manager.
        if (!plan.changes()) return;
        IRecipeManager manager = runtime.getRecipeManager();
        // JEI is only called for lists that have entries.
        if (!plan.hide().isEmpty()) manager.hideRecipes(GlyphPressRecipeCategory.TYPE, plan.hide());
        if (!plan.unhide().isEmpty()) manager.unhideRecipes(GlyphPressRecipeCategory.TYPE, plan.unhide());
        if (!plan.add().isEmpty()) manager.addRecipes(GlyphPressRecipeCategory.TYPE, plan.add());
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // The refresh is posted through Minecraft.execute so it runs on the client thread,
        // whichever thread fires the callback.
        GlyphPressRecipes.setViewerRefresh(() -> Minecraft.getInstance().execute(
                () -> refresh(runtime)));
        GlyphPressRecipes.setViewerOpen(() -> runtime.getRecipesGui()
                .showTypes(List.of(GlyphPressRecipeCategory.TYPE)));
        // A failed first refresh is only logged, so the Iron's hiding step below still runs.
        try {
            refresh(runtime);
        } catch (RuntimeException failure) {
            LoggerFactory.getLogger(ArsNSpellsJeiPlugin.class).warn(
                    "Could not refresh Glyph Press conversions in JEI", failure);
        }

        // The proxy-recipe hider is only used when Iron's is present.
        if (!IronsCompat.isLoaded()) return;
        try {
            int hidden = IronsProxyRecipeHider.hideProxyRecipes(runtime);
            // Logged at debug level, and only when at least one recipe was hidden.
            if (hidden > 0) {
                LOGGER.debug("Hid {} Iron's Arcane Anvil recipe(s) generated from ANS proxy spells", hidden);
            }
        } catch (Throwable t) {
            // Defensive: a cosmetic hide must never fail plugin init.
            LOGGER.warn("Could not hide ANS proxy recipes from JEI; ars_cross_* entries may be visible in the Arcane Anvil category. This is cosmetic and safe to ignore.", t);
        }
    }
}
