// Stand-in for Iron's Spells 'n Spellbooks' JEI plugin, as far as its Arcane Anvil category goes: one recipe for
// each spell in Iron's registry at each of its levels, making that spell's scroll. A stand-in written from this
// mod's call sites; not Iron's code.
package io.redspace.ironsspellbooks.jei;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Registers only the arcane anvil category, with the plugin as its own category; Iron's plugin
 * also covers the inscription table, scroll forge and alchemist cauldron.
 */
@JeiPlugin
public final class ArcaneAnvilJeiPlugin implements IModPlugin, IRecipeCategory<ArcaneAnvilJeiPlugin.ScrollRecipe> {
    public static final RecipeType<ScrollRecipe> ARCANE_ANVIL = RecipeType.create("irons_spellbooks", "arcane_anvil", ScrollRecipe.class);

    /** A scroll of the spell at the level, as the anvil makes it. */
    public record ScrollRecipe(AbstractSpell spell, int level) {
    }

    @Override
    public ResourceLocation getPluginUid() {
        return ARCANE_ANVIL.getUid();
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(this);
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        List<ScrollRecipe> recipes = new ArrayList<>();
        for (AbstractSpell spell : SpellRegistry.REGISTRY) {
            for (int level = spell.getMinLevel(); level <= spell.getMaxLevel(); level++) {
                recipes.add(new ScrollRecipe(spell, level));
            }
        }
        registration.addRecipes(ARCANE_ANVIL, recipes);
    }

    @Override
    public RecipeType<ScrollRecipe> getRecipeType() {
        return ARCANE_ANVIL;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ScrollRecipe recipe, IFocusGroup focuses) {
        ItemStack scroll = new ItemStack(ItemRegistry.SCROLL.get());
        ISpellContainer.createScrollContainer(recipe.spell(), recipe.level(), scroll);
        builder.addOutputSlot(0, 0).addItemStack(scroll);
    }
}
