/*
 * Reshapes Ars Nouveau's GlyphUnlockMenu so imported glyphs appear only under the configured
 * DisplayMode, and adds a button that opens the forge acquisition screen. At construction the
 * original part list is saved in ans$sourceParts, and ans$applyMode filters it into allParts and
 * displayedGlyphs. The m_86600_ override rebuilds that list from GlyphRegistry whenever
 * BrowserPlatform's generation or the config mode changes. It then reapplies the search, clamps
 * the page and lays the glyphs out again. After each layout in FLAT mode, imported buttons get
 * their real recipe from the ForgeGlyphAcquisition groups.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.client.gui.NoShadowTextField;
import com.hollingsworth.arsnouveau.client.gui.book.BaseBook;
import com.hollingsworth.arsnouveau.client.gui.book.GlyphUnlockMenu;
import com.hollingsworth.arsnouveau.client.gui.buttons.UnlockGlyphButton;
import com.hollingsworth.arsnouveau.common.crafting.recipes.GlyphRecipe;
import com.selradex.arsnspells.client.glyph.BrowserPlatform;
import com.selradex.arsnspells.client.glyph.forge.ForgeGlyphAcquisition;
import com.selradex.arsnspells.client.glyph.forge.ForgeGlyphAcquisitionScreen;
import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.DisplayMode;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlyphUnlockMenu.class, remap = false)
public abstract class MixinGlyphUnlockMenuBrowser extends BaseBook {
    @Shadow public List<AbstractSpellPart> allParts;
    @Shadow public List<AbstractSpellPart> displayedGlyphs;
    @Shadow public List<UnlockGlyphButton> glyphButtons;
    @Shadow public NoShadowTextField searchBar;
    @Shadow public int page;
    @Shadow public PageButton nextButton;
    @Shadow public PageButton previousButton;
    @Shadow public GlyphRecipe selectedRecipe;
    @Shadow int maxPerPage;

    /**
     * Unfiltered part list that ans$applyMode projects from. It is copied from allParts by the
     * constructor hook and replaced from the registry on each rebuild.
     */
    @Unique private List<AbstractSpellPart> ans$sourceParts = List.of();
    @Unique private Button ans$acquisitionRoute;
    /**
     * Generation and mode recorded at the last rebuild; m_86600_ rebuilds only when either of them
     * differs.
     */
    @Unique private long ans$generation = Long.MIN_VALUE;
    @Unique private DisplayMode ans$mode;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void ans$projectCandidates(BlockPos ignored, CallbackInfo ci) {
        // Copied before ans$applyMode overwrites allParts, so the source stays unfiltered.
        // Generation and mode are recorded afterwards so that the first m_86600_ call does not
        // repeat this work.
        ans$sourceParts = List.copyOf(allParts);
        ans$applyMode();
        ans$generation = BrowserPlatform.generation();
        ans$mode = AnsClientConfig.mode();
    }

    @Inject(method = {"init()V", "m_7856_()V"}, at = @At("TAIL"))
    private void ans$addAcquisitionRoute(CallbackInfo ci) {
        // The click handler reads the mode at press time, so the grouped or flat layout follows
        // the config even if it changed after this button was created.
        ans$acquisitionRoute = m_142416_(Button
                .m_253074_(Component.m_237119_(), ignored -> {
                    boolean grouped = AnsClientConfig.mode() == DisplayMode.GROUPED;
                    BrowserPlatform.push(new ForgeGlyphAcquisitionScreen(
                            (GlyphUnlockMenu) (Object) this, grouped));
                })
                .m_252987_(bookLeft + 128, bookBottom - 13, 86, 12)
                .m_253136_());
        ans$updateRoute();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        long generation = BrowserPlatform.generation();
        DisplayMode mode = AnsClientConfig.mode();
        // Nothing has changed since the last rebuild, so the list, page and layout stay as they
        // are.
        if (generation == ans$generation && mode == ans$mode) {
            return;
        }
        ans$generation = generation;
        ans$mode = mode;

        // Page and search text are saved first because ans$applyMode replaces displayedGlyphs with
        // the full projection, which discards the search filter.
        int requestedPage = page;
        String query = searchBar == null ? "" : searchBar.m_94155_();
        // Rebuilt from the registry rather than from the old source list, so the projection
        // reflects the current generation; only parts whose shouldShowInUnlock is true are kept.
        ans$sourceParts = GlyphRegistry.getSpellpartMap().values().stream()
                .filter(AbstractSpellPart::shouldShowInUnlock)
                .toList();
        ans$applyMode();
        // A selected recipe for an imported part is cleared on every rebuild, whether or not that
        // part is still listed.
        if (selectedRecipe != null && selectedRecipe.getSpellPart() instanceof ImportedIronEffect) {
            selectedRecipe = null;
        }
        // Reruns the saved query over the new allParts so displayedGlyphs matches the search
        // again.
        if (searchBar != null) {
            ((GlyphUnlockMenu) (Object) this).onSearchChanged(query);
        }
        // Clamps the page to the last valid index. With 25 glyphs and maxPerPage 10, (25-1)/10 =
        // 2, so a requested page 5 becomes 2. With no glyphs the limit is 0.
        page = Math.max(0, Math.min(requestedPage,
                Math.max(0, displayedGlyphs.size() - 1) / Math.max(1, maxPerPage)));
        // When either page button is null, the relayout is skipped as well.
        if (nextButton != null && previousButton != null) {
            previousButton.f_93624_ = previousButton.f_93623_ = page > 0;
            // Next is on only if glyphs remain past this page; for example, page 1 with maxPerPage
            // 10 needs more than 20 glyphs.
            nextButton.f_93624_ = nextButton.f_93623_ =
                    (page + 1) * maxPerPage < displayedGlyphs.size();
            ((GlyphUnlockMenu) (Object) this).layoutAllGlyphs(page);
        }
        ans$updateRoute();
    }

    @Unique
    private void ans$updateRoute() {
        // Null until the init hook has created the button.
        if (ans$acquisitionRoute == null) {
            return;
        }
        DisplayMode mode = AnsClientConfig.mode();
        boolean grouped = mode == DisplayMode.GROUPED;
        // In GROUPED mode the button shows if any acquisition group or available import exists. In
        // FLAT mode it shows only if hasPressOnlyImports reports some. Any other mode hides it.
        boolean show = grouped
                ? !ForgeGlyphAcquisition.groups().isEmpty()
                || ForgeGlyphAcquisition.hasAvailableImports()
                : mode == DisplayMode.FLAT
                && ForgeGlyphAcquisition.hasPressOnlyImports();
        ans$acquisitionRoute.f_93624_ = show;
        ans$acquisitionRoute.f_93623_ = show;
        // The label follows the mode: the bookmark key for GROUPED and the press-button key
        // otherwise.
        ans$acquisitionRoute.m_93666_(Component.m_237115_(grouped
                ? "ars_n_spells.browser.acquisition.bookmark"
                : "ars_n_spells.browser.acquisition.press_button"));
    }

    @Inject(method = "layoutAllGlyphs", at = @At("TAIL"))
    private void ans$attachActualRecipes(int page, CallbackInfo ci) {
        // Only FLAT mode lists imported glyphs in the menu, so in other modes there are no buttons
        // to patch.
        if (AnsClientConfig.mode() != DisplayMode.FLAT) {
            return;
        }
        // An identity map, because buttons are matched to parts by instance. putIfAbsent keeps the
        // first recipe found when a part appears in several groups.
        Map<AbstractSpellPart, GlyphRecipe> recipes = new IdentityHashMap<>();
        for (ForgeGlyphAcquisition.Group group : ForgeGlyphAcquisition.groups()) {
            for (ForgeGlyphAcquisition.Choice choice : group.choices()) {
                recipes.putIfAbsent(choice.part(), choice.recipe());
            }
        }
        for (UnlockGlyphButton button : glyphButtons) {
            // Non-imported buttons, and imported ones with no matching choice, keep the recipe Ars
            // Nouveau assigned.
            if (button.spellPart instanceof ImportedIronEffect
                    && recipes.containsKey(button.spellPart)) {
                button.recipe = recipes.get(button.spellPart);
            }
        }
    }

    @Unique
    private void ans$applyMode() {
        DisplayMode mode = AnsClientConfig.mode();
        // Imported parts are kept only in FLAT mode, and only when BrowserPlatform reports them
        // available and a real recipe exists; every non-imported part passes through unchanged.
        Set<AbstractSpellPart> realRecipes = ForgeGlyphAcquisition.realRecipeParts();
        ArrayList<AbstractSpellPart> projected = new ArrayList<>(ans$sourceParts.size());
        for (AbstractSpellPart part : ans$sourceParts) {
            if (part instanceof ImportedIronEffect imported) {
                if (mode == DisplayMode.FLAT
                        && BrowserPlatform.available(imported)
                        && realRecipes.contains(part)) {
                    projected.add(part);
                }
            } else {
                projected.add(part);
            }
        }
        allParts = projected;
        // displayedGlyphs gets its own list, separate from allParts, which the search later
        // filters.
        displayedGlyphs = new ArrayList<>(projected);
    }
}
