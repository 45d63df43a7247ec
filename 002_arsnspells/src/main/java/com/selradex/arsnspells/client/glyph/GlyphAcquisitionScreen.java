/*
 * Lists glyph recipes whose spell part is an available imported Iron effect, grouped by Iron spell
 * id, and lets the player pick one for the parent Ars unlock menu. `rebuildModel` builds the
 * sorted groups from the client recipe manager, and `rebuildButtons` lays out one page of either
 * the group list or a single group's choices. `tick` closes the layer when the display mode leaves
 * GROUPED and rebuilds when the behavior generation or recipe revision moves. A choice is checked
 * again before it is written into the parent, and Back steps out of a group before it closes the
 * screen.
 */
package com.selradex.arsnspells.client.glyph;

import com.hollingsworth.arsnouveau.client.gui.book.GlyphUnlockMenu;
import com.hollingsworth.arsnouveau.common.crafting.recipes.GlyphRecipe;
import com.hollingsworth.arsnouveau.setup.registry.RecipeRegistry;
import com.selradex.arsnspells.client.GlyphBrowserClientEvents;
import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.DisplayMode;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Chooses an Ars glyph recipe for an imported Iron spell, grouped by spell. */
public final class GlyphAcquisitionScreen extends Screen {
    public static List<RecipeHolder<GlyphRecipe>> recipes() {
        ClientLevel level = Minecraft.getInstance().level;
        // Returns an empty list when no client level is loaded.
        return level == null ? List.of()
                : level.getRecipeManager().getAllRecipesFor(RecipeRegistry.GLYPH_TYPE.get());
    }
    private record Choice(ImportedIronEffect effect, RecipeHolder<GlyphRecipe> recipe) {}
    private record Group(String spellId, List<Choice> choices) {}

    private final GlyphUnlockMenu parent;
    /**
     * `generation` and this field record the inputs of the last `rebuildModel`; `tick` compares
     * them to decide whether to rebuild.
     */
    private long recipeRevision;
    private List<Group> groups = List.of();
    /**
     * Group whose individual recipes are shown; null means the spell list is shown.
     */
    private Group detail;
    private int page;
    /**
     * Starts at Long.MIN_VALUE so the first `tick` after construction sees a mismatch unless
     * `init` has already rebuilt.
     */
    private long generation = Long.MIN_VALUE;

    public GlyphAcquisitionScreen(GlyphUnlockMenu parent) {
        super(Component.translatable("ars_n_spells.browser.acquisition.title"));
        this.parent = parent;
    }

    @Override protected void init() { rebuildModel(); rebuildButtons(); }

    @Override
    public void tick() {
        if (AnsClientConfig.mode() != DisplayMode.GROUPED) { BrowserPlatform.pop(); return; }
        if (generation != BrowserPlatform.generation() || recipeRevision != GlyphBrowserClientEvents.recipeRevision()) {
            rebuildModel();
            rebuildButtons();
        }
    }

    private void rebuildModel() {
        generation = BrowserPlatform.generation();
        recipeRevision = GlyphBrowserClientEvents.recipeRevision();
        Map<String, List<Choice>> grouped = new LinkedHashMap<>();
        // Recipes for other spell parts, and imported effects that are currently unavailable, are
        // skipped.
        for (var holder : recipes()) {
            if (holder.value().getSpellPart() instanceof ImportedIronEffect effect
                    && BrowserPlatform.available(effect))
                grouped.computeIfAbsent(effect.key().ironSpellId().toString(), ignored -> new ArrayList<>())
                        .add(new Choice(effect, holder));
        }
        var next = new ArrayList<Group>();
        grouped.forEach((id, choices) -> {
            // Within a spell, recipes are ordered by base level and then by recipe id, so equal
            // levels still have a stable order.
            choices.sort(Comparator.comparingInt((Choice c) -> c.effect.key().baseLevel())
                    .thenComparing(c -> c.recipe.id()));
            next.add(new Group(id, List.copyOf(choices)));
        });
        // Every group holds at least one choice, since a group is only created when a choice is
        // added, so `getFirst` is safe here and in the button labels.
        next.sort(Comparator.comparing((Group g) -> g.choices.getFirst().effect.spellName().getString())
                .thenComparing(Group::spellId));
        groups = List.copyOf(next);
        // Re-resolves the open group by spell id, because the old `Group` object is replaced; if
        // the spell vanished, the view falls back to the list.
        if (detail != null) detail = groups.stream().filter(g -> g.spellId.equals(detail.spellId)).findFirst().orElse(null);
    }

    private void rebuildButtons() {
        clearWidgets();
        int x = Math.max(8, width / 2 - 170), top = Math.max(28, height / 2 - 92);
        // Rows fit the space left below `top`, capped at 154 pixels and at least one: height 480
        // gives top 148 and min(287, 154) / 24 = 6 rows.
        int w = Math.min(340, width - 16), rows = Math.max(1, Math.min(height - top - 45, 154) / 24);
        int size = detail == null ? groups.size() : detail.choices.size();
        // Clamped against the current list length, which shrinks when a rebuild removes entries or
        // the view switches to a smaller group.
        page = BrowserModel.clampPage(page, size, rows);
        int first = page * rows;
        if (detail == null) {
            for (int index = first; index < Math.min(size, first + rows); index++) {
                var group = groups.get(index);
                var effect = group.choices.getFirst().effect;
                Component label = Component.literal(effect.spellName().getString() + " · ")
                        .append(Component.translatable("ars_n_spells.browser.acquisition.recipes", group.choices.size()))
                        .append(" · " + BrowserPlatform.sourceName(effect.key().ironSpellId().getNamespace()));
                addRenderableWidget(Button.builder(label, ignored -> {
                    // A spell with a single recipe is chosen directly, without opening its detail
                    // page.
                    if (group.choices.size() == 1) choose(group.choices.getFirst().recipe);
                    else { detail = group; page = 0; rebuildButtons(); }
                }).bounds(x, top + (index - first) * 24, w, 20)
                        .tooltip(Tooltip.create(Component.literal(group.spellId))).build());
            }
        } else {
            for (int index = first; index < Math.min(size, first + rows); index++) {
                Choice choice = detail.choices.get(index);
                Component label = Component.translatable("ars_n_spells.browser.acquisition.choose",
                        choice.effect.getLocaleName());
                addRenderableWidget(Button.builder(label, ignored -> choose(choice.recipe))
                        .bounds(x, top + (index - first) * 24, w, 20)
                        .tooltip(Tooltip.create(Component.literal(choice.effect.getRegistryName().toString())))
                        .build());
            }
        }
        Button previous = addRenderableWidget(Button.builder(Component.literal("‹"), ignored -> { page--; rebuildButtons(); })
                .bounds(x, top + rows * 24, 32, 20).build());
        previous.active = page > 0;
        Button next = addRenderableWidget(Button.builder(Component.literal("›"), ignored -> { page++; rebuildButtons(); })
                .bounds(x + 34, top + rows * 24, 32, 20).build());
        // Next stays enabled only while entries remain beyond this page: 13 entries at 6 rows
        // allow pages 0 to 2.
        next.active = (page + 1) * rows < size;
        addRenderableWidget(Button.builder(detail == null ? Component.translatable("gui.done")
                        : Component.translatable("ars_n_spells.browser.back"), ignored -> onClose())
                .bounds(x + w - 90, top + rows * 24, 90, 20).build());
    }

    private void choose(RecipeHolder<GlyphRecipe> recipe) {
        // A stale mode, an outdated recipe set or a part that became unavailable cancels the pick;
        // `tick` then either closes the layer or rebuilds the lists.
        if (AnsClientConfig.mode() != DisplayMode.GROUPED || recipeRevision != GlyphBrowserClientEvents.recipeRevision()
                || !(recipe.value().getSpellPart() instanceof ImportedIronEffect effect)
                || !BrowserPlatform.available(effect)) { tick(); return; }
        // Writes the recipe into the parent menu and refreshes its buttons before this layer is
        // removed.
        parent.selectedRecipe = recipe;
        parent.updateRecipeButtons();
        BrowserPlatform.pop();
    }

    @Override
    public void onClose() {
        // Escape and the Back button leave a group's detail page first; only from the spell list
        // do they close the layer.
        if (detail != null) { detail = null; page = 0; rebuildButtons(); }
        else BrowserPlatform.pop();
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the parent menu with a translucent black overlay, since `renderBackground` is
        // overridden to draw nothing.
        graphics.fill(0, 0, width, height, 0x88000000);
        int x = Math.max(8, width / 2 - 178), y = Math.max(8, height / 2 - 118);
        int w = Math.min(356, width - 16), h = Math.min(236, height - 16);
        GlyphLibraryScreen.paper(graphics, x, y, w, h);
        Component heading = detail == null ? title : detail.choices.getFirst().effect.spellName();
        graphics.drawCenteredString(font, heading, width / 2, y + 8, 0xFFF4E7BB);
        // When nothing can be acquired, help text is wrapped to the panel width and drawn at 11
        // pixels per line.
        if (groups.isEmpty()) {
            int lineY = y + 35;
            for (FormattedCharSequence line : font.split(Component.translatable("ars_n_spells.browser.press_help"), w - 30)) {
                graphics.drawString(font, line, x + 15, lineY, 0xFF382C20, false);
                lineY += 9 + 2;
            }
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
