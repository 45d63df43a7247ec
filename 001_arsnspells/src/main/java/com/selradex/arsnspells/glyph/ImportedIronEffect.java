/*
 * Wraps one imported spell definition as an Ars Nouveau effect glyph at a fixed level. Its costs
 * are zero, its tier and visibility come from GlyphAvailability, and resolving is handed to
 * ImportedGlyphRuntime. Amplify and Dampen limits are worked out from the definition's level
 * range. Names are translated when the language has a key for the spell, and otherwise fall back
 * to the definition's raw spell name.
 */
package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;
import com.hollingsworth.arsnouveau.api.spell.AbstractEffect;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.api.spell.SpellTier;
import com.hollingsworth.arsnouveau.common.items.Glyph;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.NotNull;

public final class ImportedIronEffect extends AbstractEffect {
    private final ImportedGlyphDefinition definition;

    public ImportedIronEffect(ImportedGlyphDefinition definition) {
        // The base name is the spell name, a space and the level numeral.
        super(definition.glyphId(), definition.spellName() + " " + definition.levelNumeral());
        this.definition = definition;
        // Filled again now that the definition is set, because the call made during super
        // construction returns an empty set.
        this.compatibleAugments.addAll(getCompatibleAugments());
    }

    public ImportedGlyphDefinition definition() {
        return definition;
    }

    public int getDefaultManaCost() {
        return 0;
    }

    public int getCastingCost() {
        return 0;
    }

    public SpellTier defaultTier() {
        // Only 1 and 2 map to their own tiers; any other value, including 0 or negatives, becomes
        // THREE.
        return switch (definition.defaultTier()) {
            case 1 -> SpellTier.ONE;
            case 2 -> SpellTier.TWO;
            default -> SpellTier.THREE;
        };
    }

    @Override
    public SpellTier getConfigTier() {
        // Same mapping as defaultTier, but read from GlyphAvailability, so the configured tier can
        // differ from the definition's default.
        return switch (GlyphAvailability.tier(definition)) {
            case 1 -> SpellTier.ONE;
            case 2 -> SpellTier.TWO;
            default -> SpellTier.THREE;
        };
    }

    public boolean isEnabled() {
        return GlyphAvailability.status(definition).available();
    }

    @Override
    public boolean shouldShowInUnlock() {
        return isEnabled();
    }

    @Override
    public boolean shouldShowInSpellBook() {
        return isEnabled();
    }

    // May run from the super constructor, before the definition is assigned.
    protected @NotNull Set<AbstractAugment> getCompatibleAugments() {
        if (definition == null) {
            return Set.of();
        }
        var augments = new HashSet<AbstractAugment>();
        augments.add(AugmentAmplify.INSTANCE);
        if (definition.canDampen()) {
            augments.add(AugmentDampen.INSTANCE);
        }
        return augments;
    }

    @Override
    public int getAugmentLimit(ResourceLocation augmentTag) {
        if (AugmentAmplify.INSTANCE.getRegistryName().equals(augmentTag)) {
            // Amplify may raise the level up to the effective maximum: level 2 with effectiveMax 5
            // allows 3. A level already above the maximum gives 0.
            return Math.max(0, GlyphBehavior.effectiveMax(definition) - definition.level());
        }
        if (AugmentDampen.INSTANCE.getRegistryName().equals(augmentTag)) {
            // Dampen may lower the level to the minimum: level 3 with minLevel 1 allows 2.
            return definition.level() - definition.minLevel();
        }
        return super.getAugmentLimit(augmentTag);
    }

    public void onResolve(HitResult hit, Level world, @NotNull LivingEntity shooter, SpellStats stats,
            SpellContext context, SpellResolver resolver) {
        // The runtime receives this effect, so it can read the definition and level.
        ImportedGlyphRuntime.resolve(this, hit, world, shooter, stats, context, resolver);
    }

    @Override
    public Glyph getGlyph() {
        // Created on first request and kept in the inherited glyphItem field, so later calls
        // return the same item.
        if (glyphItem == null) {
            glyphItem = new ImportedGlyphItem(this);
        }
        return glyphItem;
    }

    @Override
    public String getLocaleName() {
        return displayName().getString();
    }

    public Component displayName() {
        // The lookup key joins "spell." with two strings taken from definition.spell(), separated
        // by a dot.
        String spellKey = "spell." + definition.spell().m_135827_() + "."
                + definition.spell().m_135815_();
        Component spellName = Language.m_128107_().m_6722_(spellKey)
                ? Component.m_237115_(spellKey)
                : Component.m_237113_(definition.spellName());
        // getLocaleName flattens this component to a plain string.
        return Component.m_237110_("ars_n_spells.imported_glyph.name",
                spellName, definition.levelNumeral());
    }

    public Component getBookDescLang() {
        // The family name is lowercased with Locale.ROOT, so the key does not depend on the
        // default locale.
        return Component.m_237110_(
                "ars_n_spells.imported_glyph.description." + definition.family().name().toLowerCase(
                        java.util.Locale.ROOT),
                displayName());
    }

    public String getBookDescription() {
        return "The Iron's spell " + definition.spellName() + " at level "
                + definition.level() + ".";
    }
}
