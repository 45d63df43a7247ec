/*
 * Reshapes the glyph unlock menu's recipe list to follow the client display mode and the browser
 * platform state. The constructor hook snapshots the recipes Ars loaded, and projectRecipes
 * rebuilds allParts and displayedGlyphs from that snapshot each time. Native recipes are always
 * kept, and imported ones only when available. Available imported recipes are merged into the list
 * in FLAT mode, held aside for a bookmark button in GROUPED mode, and otherwise left out. Each
 * render compares the mode, platform generation and recipe revision with the values from the last
 * projection, and rebuilds the widgets when any of them differs, which runs init and so projects
 * again.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.client.gui.book.BaseBook;
import com.hollingsworth.arsnouveau.client.gui.book.GlyphUnlockMenu;
import com.hollingsworth.arsnouveau.common.crafting.recipes.GlyphRecipe;
import com.selradex.arsnspells.client.GlyphBrowserClientEvents;
import com.selradex.arsnspells.client.glyph.BrowserPlatform;
import com.selradex.arsnspells.client.glyph.GlyphAcquisitionScreen;
import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.DisplayMode;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlyphUnlockMenu.class)
public abstract class MixinGlyphUnlockMenuBrowser extends BaseBook {

    @Shadow
    public List<RecipeHolder<GlyphRecipe>> allParts;

    @Shadow
    public List<RecipeHolder<GlyphRecipe>> displayedGlyphs;

    @Shadow
    public RecipeHolder<GlyphRecipe> selectedRecipe;

    /**
     * Unfiltered recipes that every projection starts from; it is needed because allParts is
     * overwritten with the filtered list.
     */
    @Unique
    private List<RecipeHolder<GlyphRecipe>> arsnspells$sourceRecipes = List.of();

    /**
     * Available imported recipes when the mode is GROUPED, and empty in every other mode; init
     * reads it to decide whether to add the grouped button.
     */
    @Unique
    private List<RecipeHolder<GlyphRecipe>> arsnspells$groupedRecipes = List.of();

    /**
     * Mode, recipe revision and platform generation seen at the last projection; render compares
     * them with the current values to detect a stale list.
     */
    @Unique
    private DisplayMode arsnspells$mode;

    @Unique
    private long arsnspells$recipeRevision;

    @Unique
    private long arsnspells$generation = Long.MIN_VALUE;

    /**
     * Captures the recipes Ars loaded in the constructor as the source for later projections.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void arsnspells$captureRecipes(final BlockPos tile, final CallbackInfo callbackInfo) {
        // Copied before projectRecipes replaces allParts, so the snapshot keeps the imported
        // recipes that a projection may drop.
        this.arsnspells$sourceRecipes = List.copyOf(this.allParts);
        // Recording the current revision here means the first projection keeps this snapshot
        // rather than reloading it.
        this.arsnspells$recipeRevision = GlyphBrowserClientEvents.recipeRevision();
        this.arsnspells$projectRecipes();
    }

    @Inject(method = "init", at = @At("HEAD"))
    private void arsnspells$refreshBeforeLayout(final CallbackInfo callbackInfo) {
        // Projecting at the head of init means the layout Ars builds next uses the current mode
        // and availability.
        this.arsnspells$projectRecipes();
    }

    @Inject(method = "init", at = @At("RETURN"))
    private void arsnspells$addGroupedEntry(final CallbackInfo callbackInfo) {
        // The button is added only in GROUPED mode, and then only when there are grouped recipes
        // or the platform is enabled.
        if (this.arsnspells$mode != DisplayMode.GROUPED
                || (this.arsnspells$groupedRecipes.isEmpty() && !BrowserPlatform.enabled())) {
            return;
        }

        this.addRenderableWidget(Button.builder(
                Component.translatable("ars_n_spells.browser.acquisition.bookmark"),
                button -> BrowserPlatform.push(new GlyphAcquisitionScreen((GlyphUnlockMenu) (Object) this)))
                .bounds(this.bookLeft + 18, this.bookTop + 2, 126, 14)
                .build());
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void arsnspells$observeMode(final GuiGraphics graphics, final int mouseX, final int mouseY,
              final float partialTicks, final CallbackInfo callbackInfo) {
        if (this.arsnspells$mode != AnsClientConfig.mode()
                || this.arsnspells$generation != BrowserPlatform.generation()
                || this.arsnspells$recipeRevision != GlyphBrowserClientEvents.recipeRevision()) {
            // The search text is read before rebuildWidgets re-runs init and is put back
            // afterwards, so a mode or data change does not clear what the user typed.
            final String query = ((GlyphUnlockMenu) (Object) this).searchBar == null
                    ? ""
                    : ((GlyphUnlockMenu) (Object) this).searchBar.getValue();
            this.rebuildWidgets();
            if (!query.isEmpty()) {
                ((GlyphUnlockMenu) (Object) this).searchBar.setValue(query);
            }
        }
    }

    @Unique
    private void arsnspells$projectRecipes() {
        // On a new revision the source comes from GlyphAcquisitionScreen and the selection is
        // looked up again by id; if that id is gone, the selection becomes null.
        if (this.arsnspells$recipeRevision != GlyphBrowserClientEvents.recipeRevision()) {
            this.arsnspells$recipeRevision = GlyphBrowserClientEvents.recipeRevision();
            this.arsnspells$sourceRecipes = GlyphAcquisitionScreen.recipes();
            if (this.selectedRecipe != null) {
                final ResourceLocation id = this.selectedRecipe.id();
                this.selectedRecipe = this.arsnspells$sourceRecipes.stream()
                        .filter(holder -> holder.id().equals(id))
                        .findFirst()
                        .orElse(null);
            }
        }

        this.arsnspells$mode = AnsClientConfig.mode();
        this.arsnspells$generation = BrowserPlatform.generation();
        final List<RecipeHolder<GlyphRecipe>> nativeRecipes = new ArrayList<>();
        final List<RecipeHolder<GlyphRecipe>> importedRecipes = new ArrayList<>();
        for (final RecipeHolder<GlyphRecipe> recipe : this.arsnspells$sourceRecipes) {
            // Imported effects go to their own list only when available, so an unavailable
            // imported recipe appears in no mode.
            if (recipe.value().getSpellPart() instanceof ImportedIronEffect effect) {
                if (BrowserPlatform.available(effect)) {
                    importedRecipes.add(recipe);
                }
            } else {
                nativeRecipes.add(recipe);
            }
        }

        this.arsnspells$groupedRecipes = this.arsnspells$mode == DisplayMode.GROUPED
                ? List.copyOf(importedRecipes)
                : List.of();
        if (this.arsnspells$mode == DisplayMode.FLAT) {
            nativeRecipes.addAll(importedRecipes);
        }
        // An imported selection is dropped in HIDDEN mode or when it is unavailable; in GROUPED
        // mode an available one stays selected even though it is not in allParts.
        if (this.selectedRecipe != null
                && this.selectedRecipe.value().getSpellPart() instanceof ImportedIronEffect selected
                && (this.arsnspells$mode == DisplayMode.HIDDEN || !BrowserPlatform.available(selected))) {
            this.selectedRecipe = null;
        }

        this.allParts = nativeRecipes;
        // A separate copy, so that search filtering of displayedGlyphs leaves allParts intact.
        this.displayedGlyphs = new ArrayList<>(this.allParts);
    }
}
