/*
 * Collects the glyph recipes the client world knows whose output is an imported effect that the
 * browser platform reports as available, and groups them by the spell each one imports. Each
 * group's choices are ordered by level, and the groups are ordered by their translated name. The
 * other helpers build on groups(): realRecipeParts() flattens it into the set of parts that have a
 * recipe, and hasPressOnlyImports() compares that set with every registered import. select() hands
 * one choice to Ars Nouveau's glyph unlock menu. Each call rebuilds the result from the current
 * recipe list, and nothing is cached.
 */
package com.selradex.arsnspells.client.glyph.forge;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.client.gui.book.GlyphUnlockMenu;
import com.hollingsworth.arsnouveau.client.gui.buttons.UnlockGlyphButton;
import com.hollingsworth.arsnouveau.common.crafting.recipes.GlyphRecipe;
import com.hollingsworth.arsnouveau.setup.registry.RecipeRegistry;
import com.selradex.arsnspells.client.glyph.BrowserPlatform;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistrar;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Groups the client's glyph recipes whose output is an available imported
 * effect by spell. Recipes whose output cannot be resolved are skipped.
 */
public final class ForgeGlyphAcquisition {
    public record Choice(ImportedIronEffect part, GlyphRecipe recipe) {}

    public record Group(ResourceLocation spellId, String name, List<Choice> choices) {}

    private ForgeGlyphAcquisition() {}

    public static List<Group> groups() {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no client world there are no recipes to read, so the picker gets an empty list.
        if (minecraft.f_91073_ == null) return List.of();
        Map<ResourceLocation, List<Choice>> grouped = new LinkedHashMap<>();
        for (GlyphRecipe recipe : minecraft.f_91073_.m_7465_()
                .m_44013_(RecipeRegistry.GLYPH_TYPE.get())) {
            AbstractSpellPart output;
            // A recipe whose output part cannot be built is skipped, so that one bad recipe does
            // not break the whole list.
            try { output = recipe.getSpellPart(); } catch (RuntimeException | LinkageError malformed) { continue; }
            if (output instanceof ImportedIronEffect imported && BrowserPlatform.available(imported)) {
                // A group's key is created only when a choice is added to it, so every group holds
                // at least one choice.
                grouped.computeIfAbsent(imported.definition().spell(), __ -> new ArrayList<>())
                        .add(new Choice(imported, recipe));
            }
        }
        ArrayList<Group> result = new ArrayList<>(grouped.size());
        grouped.forEach((spell, choices) -> {
            // Choices are sorted by level and then by recipe id. For example, levels 3, 1, 1 with
            // ids b and a end up as (1,a), (1,b), (3,…).
            choices.sort(Comparator.comparingInt((Choice choice) -> choice.part().definition().level())
                    .thenComparing(choice -> choice.recipe().m_6423_().toString()));
            // The name comes from the lowest-level choice, which is the first one after the sort.
            ImportedGlyphDefinition definition = choices.get(0).part().definition();
            // The definition's spell name is the fallback when no translation exists.
            String name = Component.m_264568_(
                    "spell." + spell.m_135827_() + "." + spell.m_135815_(),
                    definition.spellName()).getString();
            result.add(new Group(spell, name, List.copyOf(choices)));
        });
        // The name is lowercased with ROOT so that case does not affect the order. Two groups with
        // the same name are then ordered by spell id, which keeps the order stable.
        result.sort(Comparator.comparing((Group group) -> group.name().toLowerCase(Locale.ROOT))
                .thenComparing(group -> group.spellId().toString()));
        return List.copyOf(result);
    }

    public static Set<AbstractSpellPart> realRecipeParts() {
        LinkedHashSet<AbstractSpellPart> result = new LinkedHashSet<>();
        for (Group group : groups())
            for (Choice choice : group.choices()) result.add(choice.part());
        // The set is built from groups(), so it holds only parts that are available and have a
        // recipe.
        return Set.copyOf(result);
    }

    public static boolean hasAvailableImports() {
        return ImportedGlyphRegistrar.parts().stream().anyMatch(BrowserPlatform::available);
    }

    /**
     * True when some available import has no recipe at all and so can only be obtained by
     * pressing.
     */
    public static boolean hasPressOnlyImports() {
        Set<AbstractSpellPart> recipes = realRecipeParts();
        return ImportedGlyphRegistrar.parts().stream()
                .anyMatch(part -> BrowserPlatform.available(part) && !recipes.contains(part));
    }

    /**
     * Passes the choice to the unlock menu through a button that is never added
     * to any screen.
     */
    public static void select(GlyphUnlockMenu host, Choice choice) {
        // The button has a no-op press action and is never added to a screen, so it only carries
        // the part and recipe into onGlyphClick.
        UnlockGlyphButton synthetic = new UnlockGlyphButton(0, 0, false, choice.part(), __ -> {});
        synthetic.recipe = choice.recipe();
        host.onGlyphClick(synthetic);
    }
}
