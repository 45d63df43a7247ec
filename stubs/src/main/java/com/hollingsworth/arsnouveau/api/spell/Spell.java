// Stand-in for Ars Nouveau's Spell: an ordered recipe of spell parts, with its cost and the augments that
// follow each part, which can be copied as text. A stand-in written from this mod's call sites; not Ars
// Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.mojang.serialization.MapCodec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class Spell {
    /** Saved as the ids of its parts; a part no registry holds is left out. */
    public static final MapCodec<Spell> CODEC = ResourceLocation.CODEC.listOf().<Spell>xmap(
            ids -> new Spell(ids.stream().map(GlyphRegistry::getSpellPart).filter(Objects::nonNull)
                    .toArray(AbstractSpellPart[]::new)),
            spell -> spell.recipe.stream().map(AbstractSpellPart::getRegistryName).toList()).fieldOf("recipe");

    private final List<AbstractSpellPart> recipe;
    private String name = "";

    public Spell(AbstractSpellPart... parts) {
        this.recipe = new ArrayList<>(List.of(parts));
    }

    /** The same recipe under another name. */
    public Spell withName(String name) {
        Spell named = new Spell(recipe.toArray(AbstractSpellPart[]::new));
        named.name = name;
        return named;
    }

    public String name() {
        return name;
    }

    /** The spell as text to copy: the ids of its parts, one a line, in Base64. */
    public String toBinaryBase64() {
        String ids = recipe.stream().map(part -> part.getRegistryName().toString()).collect(Collectors.joining("\n"));
        // The text is the part ids in Base64, not Ars Nouveau's serialized form, so spells copied
        // as text do not pass between the two.
        return Base64.getEncoder().encodeToString(ids.getBytes(StandardCharsets.UTF_8));
    }

    /** A spell copied as text; a part no registry holds is left out. */
    public static Spell fromBinaryBase64(String text) {
        String ids = new String(Base64.getDecoder().decode(text.strip()), StandardCharsets.UTF_8);
        return new Spell(ids.lines().map(ResourceLocation::parse).map(GlyphRegistry::getSpellPart)
                .filter(Objects::nonNull).toArray(AbstractSpellPart[]::new));
    }

    public int size() {
        return recipe.size();
    }

    public AbstractSpellPart get(int index) {
        return recipe.get(index);
    }

    /** The live recipe list, not a copy. */
    public List<AbstractSpellPart> unsafeList() {
        return recipe;
    }

    public boolean isEmpty() {
        return recipe.isEmpty();
    }

    /** The augments that directly follow the part at {@code index}. */
    public List<AbstractAugment> augmentsAfter(int index) {
        List<AbstractAugment> augments = new ArrayList<>();
        for (int i = index + 1; i < recipe.size() && recipe.get(i) instanceof AbstractAugment augment; i++) {
            augments.add(augment);
        }
        return augments;
    }

    /** How many times {@code augment} directly follows the part at {@code index}. */
    public int getBuffsAtIndex(int index, LivingEntity caster, AbstractAugment augment) {
        return (int) augmentsAfter(index).stream().filter(a -> a == augment).count();
    }

    /** The sum of every part's casting cost, each augment priced for the part it follows; never below zero. */
    public int getCost() {
        int cost = 0;
        AbstractSpellPart augmented = null;
        for (AbstractSpellPart part : recipe) {
            if (part instanceof AbstractAugment augment && augmented != null) {
                cost += augment.getCostForPart(augmented);
            } else {
                cost += part.getCastingCost();
                augmented = part;
            }
        }
        return Math.max(0, cost);
    }
}
