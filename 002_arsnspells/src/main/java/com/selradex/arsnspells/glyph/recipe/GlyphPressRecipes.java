package com.selradex.arsnspells.glyph.recipe;

import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.Dormancy;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Glyph Press recipes that the current catalog and behaviour snapshot make possible, for the
 * recipe viewer.
 *
 * <p>Listing a recipe does not mean it may be pressed: that is decided by {@link GlyphPressPlan}
 * for the scroll actually in the press.</p>
 */
public final class GlyphPressRecipes {

    public record Entry(
            ImportedGlyphKey key,
            // What the player must put in the press.
            ItemStack scroll,
            List<ItemStack> catalysts,
            int gems, int source, int ticks, int tier,
            ItemStack output,
            boolean requiresLearning
    ) {
        /**
         * What the viewer groups recipes by: the part, its terms and each catalyst item with its
         * count.
         */
        public String viewerKey() {
            // The catalysts are listed in tag order, each followed by a comma. A different order
            // gives a different key.
            StringBuilder members = new StringBuilder();
            for (ItemStack catalyst : catalysts) {
                members.append(BuiltInRegistries.ITEM.getKey(catalyst.getItem()))
                        .append('x').append(catalyst.getCount()).append(',');
            }
            // Only the part id is used, not the level. Variants that differ only in level but
            // share their terms group together.
            return key.partId() + "|" + tier + "|" + gems + "|" + source
                    + "|" + ticks + "|" + requiresLearning + "|" + members;
        }
    }

    /** Opens the recipe viewer; null until one registers itself. */
    @Nullable
    private static volatile Runnable viewerOpen;

    private GlyphPressRecipes() {
    }

    /** Rebuilds the recipe viewer; null until one registers itself. */
    @Nullable
    private static volatile Runnable viewerRefresh;

    public static void setViewerRefresh(@Nullable Runnable run) {
        viewerRefresh = run;
    }

    public static void setViewerOpen(@Nullable Runnable run) {
        viewerOpen = run;
    }

    /** Opens the recipe viewer, if one is registered. */
    public static void openViewer() {
        // The volatile field is read once, so the null check and the call see the same runnable.
        Runnable run = viewerOpen;
        if (run != null) {
            run.run();
        }
    }

    /**
     * A pack's behaviour settings have just been applied; the viewer, if registered, rebuilds.
     */
    public static void behaviourChanged() {
        Runnable run = viewerRefresh;
        if (run != null) {
            run.run();
        }
    }

    /**
     * Every recipe the current catalog and snapshot make possible.
     *
     * <p><b>Empty when the bridge is not present</b>, because then the press could not press
     * anything.</p>
     */
    public static List<Entry> entries() {
        // The scroll stacks below come from the bridge, so without it nothing could be listed.
        if (!IronGlyphBridges.get().available()) {
            return List.of();
        }
        GlyphBehaviorSnapshot snapshot = GlyphBehavior.current();
        List<Entry> out = new ArrayList<>();
        for (CatalogEntry entry : ImportedGlyphCatalog.get().entries()) {
            if (!entry.supported()) {
                continue;
            }
            for (ImportedGlyphKey key : entry.keys()) {
                VariantBehavior behavior = snapshot.variant(key);
                // Only available variants are listed, and those not synced yet.
                if (!behavior.available()) {
                    // The empty branch keeps the variant in the list.
                    if (behavior.dormancy() == Dormancy.NOT_SYNCED) {
                        // Kept in the list until the snapshot is synced.
                    } else {
                        continue;
                    }
                }
                // The scroll is looked up by base level.
                ItemStack scroll = IronGlyphBridges.get().scrollStack(key.ironSpellId(), key.baseLevel());
                @Nullable ImportedIronEffect effect = ImportedGlyphRegistration.effect(key);
                // A variant with no scroll item or no registered effect is not listed.
                if (!scroll.isEmpty() && effect != null) {
                    // The snapshot's facts for the spell win over the catalog's default.
                    GlyphBehaviorSnapshot.SpellFacts spell = snapshot.spell(entry.spellId());
                    boolean learning = spell != null
                            ? spell.requiresLearning() : entry.requiresLearning();
                    out.add(new Entry(key, scroll, catalysts(behavior),
                            behavior.pressGems(), behavior.pressSource(),
                            behavior.pressTicks(), behavior.tier(),
                            new ItemStack(effect.getGlyph()), learning));
                }
            }
        }
        return out;
    }

    /** Each item of the catalyst tag, stacked to the gem count. */
    private static List<ItemStack> catalysts(VariantBehavior behavior) {
        // No gems means no catalyst to show.
        if (behavior.pressGems() <= 0) {
            return List.of();
        }
        // An unparseable catalyst id or a tag that does not exist gives an empty list, not an
        // error.
        ResourceLocation id = ResourceLocation.tryParse(behavior.catalyst());
        if (id == null) {
            return List.of();
        }
        TagKey<Item> tag = TagKey.create(Registries.ITEM, id);
        List<ItemStack> stacks = new ArrayList<>();
        BuiltInRegistries.ITEM.getTag(tag).ifPresent(named -> named.forEach(holder ->
                stacks.add(new ItemStack(holder, Math.max(1, behavior.pressGems())))));
        return stacks;
    }
}
