// Stand-in for Ars Nouveau's recipe registry: the glyph recipe's type, whose serializer is registered under the
// same id. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.setup.registry;

import com.hollingsworth.arsnouveau.ArsNouveau;
import com.hollingsworth.arsnouveau.common.crafting.recipes.GlyphRecipe;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;

public final class RecipeRegistry {
    public static final ResourceLocation GLYPH_ID = ResourceLocation.fromNamespaceAndPath(ArsNouveau.MODID, "glyph");
    private static final RecipeType<GlyphRecipe> GLYPH = RecipeType.simple(GLYPH_ID);
    public static final Supplier<RecipeType<GlyphRecipe>> GLYPH_TYPE = () -> GLYPH;

    private RecipeRegistry() {}
}
