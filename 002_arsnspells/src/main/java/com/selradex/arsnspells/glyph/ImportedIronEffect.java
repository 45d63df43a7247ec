/*
 * Adapts one catalog entry at one base level into an Ars Nouveau AbstractEffect. The constructor
 * fixes the part id and name, computes the compatible augments from the entry's level range and
 * flags, and attaches the part to at most one Ars school. Availability, tier, Amplify limit and
 * school are looked up through GlyphBehavior on each call, so they follow the current behaviour
 * snapshot. Both resolve callbacks pass straight to GlyphRuntime, and getGlyph lazily creates and
 * caches the single ImportedGlyphItem.
 */
package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;
import com.hollingsworth.arsnouveau.api.spell.AbstractEffect;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellSchool;
import com.hollingsworth.arsnouveau.api.spell.SpellSchools;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.api.spell.SpellTier;
import com.hollingsworth.arsnouveau.common.items.Glyph;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAccelerate;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDecelerate;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDurationDown;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentExtendTime;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.runtime.GlyphRuntime;
import com.selradex.arsnspells.util.SchoolResolver;
import com.selradex.arsnspells.util.SpellSchoolId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.NotNull;

/**
 * One Ars Nouveau spellpart that casts an Iron's Spellbooks spell at one base
 * level. Resolution is handed to {@link GlyphRuntime}; Ars reads tier, school,
 * augments, costs, names and descriptions from here.
 */
public final class ImportedIronEffect extends AbstractEffect {

    /** Most levels Amplify may add above the base level. */
    public static final int MAX_AMPLIFY_LEVELS = 2;

    private final ImportedGlyphKey key;
    private final CatalogEntry entry;
    /**
     * Immutable set fixed at construction; it is the only source of compatibility and augment
     * descriptions.
     */
    private final Set<AbstractAugment> augments;
    /**
     * Null until the first getGlyph call.
     */
    private ImportedGlyphItem item;

    public ImportedIronEffect(ImportedGlyphKey key, CatalogEntry entry) {
        // The display name is the catalog name plus the Roman level, e.g. "Fireball" at level 3
        // gives "Fireball III".
        super(key.partId(), entry.name() + " " + roman(key.baseLevel()));
        this.key = key;
        this.entry = entry;
        // The super constructor runs before this field is set, so the overridden
        // getters below treat a null set as empty.
        this.augments = computeAugments(key, entry);

        // Attach the part to the Ars school matching the source spell's Iron's school, if any.
        compatibleAugments.addAll(this.augments);
        // arsSchools yields zero or one school, so the part ends up in at most one school; the
        // school is recorded both in that school's part list and in this part's spellSchools.
        for (SpellSchool school : arsSchools(entry.school())) {
            school.addSpellPart(this);
            spellSchools.add(school);
        }
        // Description keys come from the overridden addAugmentDescriptions and are wrapped as
        // translatable components in the inherited map.
        Map<AbstractAugment, String> augmentDescriptions = new LinkedHashMap<>();
        addAugmentDescriptions(augmentDescriptions);
        for (Map.Entry<AbstractAugment, String> description : augmentDescriptions.entrySet()) {
            this.augmentDescriptions.put(description.getKey(), Component.translatable(description.getValue()));
        }
    }

    /**
     * Amplify is always allowed. Dampen is allowed only above the catalog minimum, e.g. minLevel 1
     * with base 1 gives no Dampen. The duration pair is added for channelled spells, and the speed
     * pair for charged spells or the projectile adapter.
     */
    private static Set<AbstractAugment> computeAugments(ImportedGlyphKey key, CatalogEntry entry) {
        Set<AbstractAugment> set = new LinkedHashSet<>();
        set.add(AugmentAmplify.INSTANCE);
        if (key.baseLevel() > entry.minLevel()) {
            set.add(AugmentDampen.INSTANCE);
        }
        if (entry.channelled()) {
            set.add(AugmentExtendTime.INSTANCE);
            set.add(AugmentDurationDown.INSTANCE);
        }
        if (entry.charged() || "ars_n_spells:projectile".equals(entry.adapter().toString())) {
            set.add(AugmentAccelerate.INSTANCE);
            set.add(AugmentDecelerate.INSTANCE);
        }
        // Set.copyOf drops the insertion order, which is why compatibleAugmentList sorts
        // explicitly.
        return Set.copyOf(set);
    }

    /**
     * Resolves the Ars spell schools for an {@code irons_spellbooks:&lt;school&gt;} id.
     * A known school maps to exactly one Ars school; a generic school or a foreign
     * namespace maps to none.
     */
    static Set<SpellSchool> arsSchools(ResourceLocation ironsSchool) {
        // The school id is parsed before the namespace is checked, so parsing happens even for
        // foreign ids.
        SpellSchoolId id = SpellSchoolId.fromId(ironsSchool.getPath());
        if (!"irons_spellbooks".equals(ironsSchool.getNamespace()) || id.isGeneric()) {
            return Set.of();
        }
        // The set is also empty when SchoolResolver has no Ars school for the id.
        return SchoolResolver.arsSchoolFor(id).map(ImportedIronEffect::arsSchool)
                .map(Set::of).orElse(Set.of());
    }

    private static SpellSchool arsSchool(String id) {
        // Each resolver string not listed here, including an unexpected one, maps to NECROMANCY.
        return switch (id) {
            case "fire" -> SpellSchools.ELEMENTAL_FIRE;
            case "water" -> SpellSchools.ELEMENTAL_WATER;
            case "air" -> SpellSchools.ELEMENTAL_AIR;
            case "earth" -> SpellSchools.ELEMENTAL_EARTH;
            case "abjuration" -> SpellSchools.ABJURATION;
            case "conjuration" -> SpellSchools.CONJURATION;
            case "manipulation" -> SpellSchools.MANIPULATION;
            default -> SpellSchools.NECROMANCY;
        };
    }

    public ImportedGlyphKey key() {
        return key;
    }

    public CatalogEntry entry() {
        return entry;
    }

    /** The Iron's school from the current behaviour snapshot, else the catalog entry's. */
    public ResourceLocation ironsSchool() {
        // Falls back to the catalog school both when the snapshot has no facts for the spell and
        // when its facts carry no school.
        GlyphBehaviorSnapshot.SpellFacts facts = GlyphBehavior.current().spell(entry.spellId());
        return facts != null && facts.school() != null ? facts.school() : entry.school();
    }

    /** The current behaviour of this variant. */
    public VariantBehavior behavior() {
        // Looked up on every call rather than cached, so it tracks behaviour changes.
        return GlyphBehavior.variant(key);
    }

    // ---- Execution ----------------------------------------------------

    @Override
    public void onResolveEntity(EntityHitResult rayTraceResult, Level world, @NotNull LivingEntity shooter,
                                SpellStats spellStats, SpellContext spellContext, SpellResolver resolver) {
        // Entity and block hits take the same runtime path; only the hit result type differs.
        GlyphRuntime.resolve(this, rayTraceResult, world, shooter, spellStats, spellContext, resolver);
    }

    @Override
    public void onResolveBlock(BlockHitResult rayTraceResult, Level world, @NotNull LivingEntity shooter,
                               SpellStats spellStats, SpellContext spellContext, SpellResolver resolver) {
        GlyphRuntime.resolve(this, rayTraceResult, world, shooter, spellStats, spellContext, resolver);
    }

    // ---- Costs ----------------------------------------------------------
    // No mana is charged through Ars for this part; both costs report zero.

    @Override
    public int getDefaultManaCost() {
        return 0;
    }

    @Override
    public int getCastingCost() {
        return 0;
    }

    // ---- Spell config + progression -----------------------------------

    @Override
    public boolean isEnabled() {
        // Uses the same availability check that makes the glyph item refuse use.
        return behavior().available();
    }

    @Override
    public SpellTier getConfigTier() {
        // A behaviour tier with no entry in SPELL_TIER_MAP falls back to the catalog-derived
        // default.
        SpellTier tier = SpellTier.SPELL_TIER_MAP.get(behavior().tier());
        return tier != null ? tier : defaultTier();
    }

    @Override
    public SpellTier defaultTier() {
        // The catalog's tier for the base level maps 1 to ONE and 2 to TWO; any other value,
        // including 0 or 4, becomes THREE.
        return switch (entry.defaultTierFor(key.baseLevel())) {
            case 1 -> SpellTier.ONE;
            case 2 -> SpellTier.TWO;
            default -> SpellTier.THREE;
        };
    }

    /**
     * Augment limits: Amplify up to {@link #MAX_AMPLIFY_LEVELS} levels but never
     * past the live maximum level, Dampen down to the catalog minimum, duration
     * augments up to 3 and speed augments up to 2; anything else 0.
     */
    @Override
    public int getAugmentLimit(ResourceLocation augmentTag) {
        if (AugmentAmplify.INSTANCE.getRegistryName().equals(augmentTag)) {
            // For example, liveMax 5 with base 4 gives min(2, 1) = 1; base 5 gives 0; a base above
            // liveMax gives a negative value, which is clamped to 0.
            return Math.max(0, Math.min(MAX_AMPLIFY_LEVELS, GlyphBehavior.current().liveMax(entry) - key.baseLevel()));
        }
        if (AugmentDampen.INSTANCE.getRegistryName().equals(augmentTag)) {
            // Lets Dampen lower the level exactly to the catalog minimum, e.g. min 1 and base 4
            // allow 3; this is 0 when Dampen is not compatible.
            return key.baseLevel() - entry.minLevel();
        }
        if (AugmentExtendTime.INSTANCE.getRegistryName().equals(augmentTag)
                || AugmentDurationDown.INSTANCE.getRegistryName().equals(augmentTag)) {
            return 3;
        }
        if (AugmentAccelerate.INSTANCE.getRegistryName().equals(augmentTag)
                || AugmentDecelerate.INSTANCE.getRegistryName().equals(augmentTag)) {
            return 2;
        }
        return 0;
    }

    @Override
    public List<AbstractAugment> compatibleAugmentList() {
        List<AbstractAugment> sorted = new ArrayList<>(getCompatibleAugments());
        // Sorting by registry id string gives a stable order, because the backing set has none.
        sorted.sort(Comparator.comparing(augment -> augment.getRegistryName().toString()));
        return sorted;
    }

    @Override
    protected @NotNull Set<AbstractAugment> getCompatibleAugments() {
        // Null only while the super constructor is still running.
        return augments == null ? Set.of() : augments;
    }

    @Override
    public void addAugmentDescriptions(Map<AbstractAugment, String> descriptions) {
        if (augments == null) {
            return;
        }
        for (AbstractAugment augment : augments) {
            // Each augment's key is ars_n_spells.glyph.augment followed by its registry path.
            descriptions.put(augment, "ars_n_spells.glyph.augment." + augment.getRegistryName().getPath());
        }
    }

    @Override
    protected @NotNull Set<SpellSchool> getSchools() {
        return Set.of();
    }

    @Override
    public boolean shouldShowInUnlock() {
        // Imported parts never appear in the unlock list.
        return false;
    }

    // ---- Naming + presentation ----------------------------------------

    /** The Iron's spell name, translated with the catalog name as fallback. */
    public MutableComponent spellName() {
        // The key is "spell.<namespace>.<path>" of the source spell, e.g.
        // spell.irons_spellbooks.fireball, with the catalog name shown when no translation exists.
        return Component.translatableWithFallback("spell." + entry.spellId().getNamespace() + "."
                + entry.spellId().getPath(), entry.name());
    }

    @Override
    public String getLocaleName() {
        // Resolved to a plain string at call time, so it uses whatever language is loaded at that
        // moment.
        return Component.translatable("ars_n_spells.glyph.name", spellName(), roman(key.baseLevel())).getString();
    }

    @Override
    public Component getBookDescLang() {
        // Uses ironsSchool, so a live school overrides the catalog one; an untranslated school
        // shows its bare path.
        ResourceLocation school = ironsSchool();
        return Component.translatable("ars_n_spells.glyph.description", spellName(), key.baseLevel(),
                Component.translatableWithFallback("school." + school.getNamespace() + "." + school.getPath(), school.getPath()),
                Component.translatable(restrictionKey()));
    }

    @Override
    public String getBookDescription() {
        // A fixed English sentence built from the catalog name, e.g. "Casts Fireball at level 3
        // where the spell resolves."
        return "Casts " + entry.name() + " at level " + key.baseLevel() + " where the spell resolves.";
    }

    /** Translation key describing the catalog entry's target restriction. */
    public String restrictionKey() {
        // A switch expression with no default must cover every target constant, so a new constant
        // will not compile until it is mapped here.
        return switch (entry.target()) {
            case SELF -> "ars_n_spells.glyph.restriction.self_only";
            case ENTITY -> "ars_n_spells.glyph.restriction.living_target";
            case ENTITY_OR_SELF -> "ars_n_spells.glyph.restriction.living_target_or_self";
            case BLOCK -> "ars_n_spells.glyph.restriction.block_target";
            case POSITION -> "ars_n_spells.glyph.restriction.position";
            case ANY -> "ars_n_spells.glyph.restriction.any";
        };
    }

    @Override
    public Glyph getGlyph() {
        // Stores the same instance in the inherited glyphItem field, so Ars and the registry
        // supplier both see one item.
        if (item == null) {
            item = new ImportedGlyphItem(this);
            glyphItem = item;
        }
        return item;
    }

    public static String roman(int level) {
        String[] numerals = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Only levels 1 to 10 get numerals; 0, negatives and values above 10 fall back to digits,
        // e.g. 12 gives "12".
        return level > 0 && level < numerals.length ? numerals[level] : Integer.toString(level);
    }
}
