/*
 * Builds the Glyph Press rows that the JEI plugin registers and later diffs, one per imported Iron
 * glyph that can currently be pressed. build() takes one bridge, one blank plate stack and one
 * mapping snapshot, walks the catalog in a stable sorted order, and drops definitions that are
 * unavailable or lack an output glyph or filled scroll. Each kept row gets its availability tier,
 * the snapshot's press terms for that tier, and the catalyst tag expanded into stacks. key() turns
 * a row into a string that ArsNSpellsJeiPlugin uses, through ViewerRecipeSet, to tell new, dropped
 * and unchanged rows apart between generations.
 */
package com.selradex.arsnspells.compat.jei;

import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridge;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.GlyphAvailability;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistrar;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;
import com.selradex.arsnspells.registry.ModItemsRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * One imported Iron glyph and the parts that produce it in the Glyph Press.
 *
 * <p>Rows are built from the imported glyph catalog rather than read from the recipe manager.
 */
public final class GlyphPressJeiRecipe {
    private final ImportedGlyphDefinition definition;
    private final ItemStack scroll;
    private final ItemStack plate;
    /**
     * Every member of the catalyst tag at the declared quantity; empty when no catalyst
     * is declared.
     */
    private final List<ItemStack> catalysts;
    private final ItemStack output;
    private final int tier;
    private final GlyphMappingSnapshot.PressTerms terms;

    /**
     * Stores every argument by reference, so the catalyst list and the shared plate stack are not
     * copied here.
     */
    public GlyphPressJeiRecipe(ImportedGlyphDefinition definition, ItemStack scroll, ItemStack plate,
                               List<ItemStack> catalysts, ItemStack output, int tier, GlyphMappingSnapshot.PressTerms terms) {
        this.definition = definition;
        this.scroll = scroll;
        this.plate = plate;
        this.catalysts = catalysts;
        this.output = output;
        this.tier = tier;
        this.terms = terms;
    }

    public ImportedGlyphDefinition definition() {
        return definition;
    }

    public ItemStack scroll() {
        return scroll;
    }

    public ItemStack plate() {
        return plate;
    }

    public List<ItemStack> catalysts() {
        return catalysts;
    }

    public ItemStack output() {
        return output;
    }

    public int tier() {
        return tier;
    }

    public GlyphMappingSnapshot.PressTerms terms() {
        return terms;
    }

    public ResourceLocation id() {
        return definition.glyphId();
    }

    /**
     * Identity of this row across generations: the glyph, its tier, the press terms and
     * the catalyst members with their counts, in list order.
     */
    String key() {
        // Each catalyst becomes "<registry id>x<count>," in list order, so two members of count 3
        // add two such entries with a trailing comma; the same members in another order give a
        // different key.
        StringBuilder members = new StringBuilder();
        for (ItemStack catalyst : catalysts) {
            members.append(BuiltInRegistries.f_257033_.m_7981_(catalyst.m_41720_())).append('x')
                    .append(catalyst.m_41613_()).append(',');
        }
        // Tier and terms are part of the key, so a change in either makes the row count as a new
        // one rather than an unchanged one.
        return definition.glyphId() + "|" + tier + "|" + terms + "|" + members;
    }

    public static List<GlyphPressJeiRecipe> build() {
        IronGlyphBridge bridge = IronGlyphBridges.get();
        // An empty list makes the plugin register and add nothing; blankGlyphPlate() is read
        // twice, once for this null check and once below.
        if (!bridge.present() || ModItemsRegistry.blankGlyphPlate() == null) {
            return List.of();
        }
        // This one plate stack instance is handed to every row.
        ItemStack plate = new ItemStack(ModItemsRegistry.blankGlyphPlate().get());
        // Taking the snapshot once keeps every row of a build on the same mappings.
        GlyphMappingSnapshot snapshot = GlyphMappingSnapshot.current();
        List<GlyphPressJeiRecipe> recipes = new ArrayList<>();
        // Sorting a copy leaves the catalog's own list untouched; spell id string first, then
        // level ascending, so one spell at levels 1 and 3 lists level 1 first and rows come out in
        // the same order on every build.
        List<ImportedGlyphDefinition> definitions = new ArrayList<>(ImportedGlyphCatalog.get().definitions());
        definitions.sort(Comparator
                .comparing((ImportedGlyphDefinition d) -> d.spell().toString())
                .thenComparingInt(ImportedGlyphDefinition::level));
        for (ImportedGlyphDefinition definition : definitions) {
            if (!GlyphAvailability.status(definition).available()) {
                continue;
            }
            ItemStack output = ImportedGlyphRegistrar.part(definition.key())
                    .map(part -> new ItemStack(part.getGlyph()))
                    .orElse(ItemStack.f_41583_);
            ItemStack scroll = bridge.filledScroll(definition.spell(), definition.level());
            // A row needs both the registered glyph item and a filled scroll; when either stack
            // tests empty the definition is skipped rather than shown half-filled.
            if (output.m_41619_() || scroll.m_41619_()) {
                continue;
            }
            int tier = GlyphAvailability.tier(definition);
            // The terms are looked up with the tier just computed, so the catalyst shown follows
            // that tier.
            GlyphMappingSnapshot.PressTerms terms = snapshot.pressTerms(definition, tier);
            recipes.add(new GlyphPressJeiRecipe(definition, scroll, plate, catalysts(terms), output, tier, terms));
        }
        return recipes;
    }

    private static List<ItemStack> catalysts(GlyphMappingSnapshot.PressTerms terms) {
        List<ItemStack> stacks = new ArrayList<>();
        // Zero or a negative count means no catalyst; the tag is not read at all and the row gets
        // an empty list.
        if (terms.catalystCount() <= 0) {
            return stacks;
        }
        // Each member of the tag becomes one stack at the declared count; a tag of three items
        // with count 2 gives three stacks of 2, and an empty tag gives an empty list just like no
        // catalyst.
        TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_, terms.catalystTag());
        for (Holder<Item> holder : BuiltInRegistries.f_257033_.m_206058_(tag)) {
            stacks.add(new ItemStack(holder.m_203334_(), terms.catalystCount()));
        }
        return stacks;
    }
}
