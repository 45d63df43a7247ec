// Stand-in for Ars Nouveau's glyph recipe, chosen at the Scribe's Table: it makes one glyph item. Its data file
// names the glyph item: {"type": "ars_nouveau:glyph", "output": "<item id>"}. A stand-in written from this mod's
// call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.crafting.recipes;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.common.items.Glyph;
import com.hollingsworth.arsnouveau.setup.registry.RecipeRegistry;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;

public class GlyphRecipe implements Recipe {
    /**
     * Only the output item is read and written here, unlike Ars Nouveau's glyph recipe, which also
     * holds its input items and an experience cost.
     */
    public static final MapCodec<GlyphRecipe> CODEC = ResourceLocation.CODEC.xmap(
            id -> new GlyphRecipe(BuiltInRegistries.ITEM.get(id)),
            recipe -> BuiltInRegistries.ITEM.getKey(recipe.output)).fieldOf("output");
    public static final RecipeSerializer<GlyphRecipe> SERIALIZER = () -> CODEC;

    public final Item output;

    public GlyphRecipe(Item output) {
        this.output = output;
    }

    /** The part the glyph teaches; null when the output is no glyph. */
    public @Nullable AbstractSpellPart getSpellPart() {
        return output instanceof Glyph glyph ? glyph.spellPart : null;
    }

    @Override
    public RecipeType<?> getType() {
        return RecipeRegistry.GLYPH_TYPE.get();
    }
}
