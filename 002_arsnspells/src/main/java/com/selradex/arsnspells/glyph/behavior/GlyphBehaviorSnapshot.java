package com.selradex.arsnspells.glyph.behavior;

import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable resolved behaviour across every imported variant.
 *
 * <p>Resolution order for a variant's dormancy:
 * <ol>
 *   <li>catalog inertness ({@code retired}/{@code unsupported}/{@code executable=false}); a retired
 *       entry from a {@code retained/} catalog is {@code package_missing}, not retired;</li>
 *   <li>glyph system disabled;</li>
 *   <li>Iron's Spells not present;</li>
 *   <li>the spell is not registered / enabled, or the level is outside the live minimum–maximum;</li>
 *   <li>a failed-closed mapping or a policy refusal → {@code disabled_by_pack};</li>
 *   <li>a mapping, level or default override {@code enabled:false} → {@code disabled_by_pack}.</li>
 * </ol>
 * The cost terms start from the tier defaults and are then replaced by tier and level overrides
 * from the mappings.
 */
public final class GlyphBehaviorSnapshot {
    private final int generation;
    private final String catalogHash;
    private final Settings settings;
    private final Map<ResourceLocation, VariantBehavior> variants;
    private final Map<ResourceLocation, Boolean> selfOnly;
    private final Map<ResourceLocation, SpellFacts> spells;
    private final List<String> mappingErrors;
    private final Map<ResourceLocation, String> mappingWinners;
    private final boolean ironsConfigPending;
    private final String digest;

    /** The single unsynced snapshot, rebuilt only when the catalog hash changes. */
    private static volatile GlyphBehaviorSnapshot unsyncedCache;

    /** Derived catalyst-tag set, computed at most once per snapshot. */
    private volatile Set<String> catalystTags;

    /**
     * Glyph-relevant spell-record facts. For the server's own instance this reflects the live
     * records; for a client-received instance it is reproduced from the payload.
     *
     * @param liveMin        the lowest playable level, at least 1
     * @param liveMax        the highest playable level
     * @param school         the spell's school, or shipped data when no record was available
     * @param requiresLearning whether the spell must be learned
     */
    public record SpellFacts(int liveMin, int liveMax, ResourceLocation school, boolean requiresLearning) {
        /** Facts with a minimum level of 1. */
        public SpellFacts(int liveMax, ResourceLocation school, boolean requiresLearning) {
            this(1, liveMax, school, requiresLearning);
        }
    }

    /**
     * A live spell record, as read from the Iron's registry.
     *
     * @param maxLevel      highest level Iron's Spells actually defines (an imported variant above
     *                      this is {@code level_above_server_max})
     * @param rarityByLevel rarity name per level, starting at level 1
     * @param school        the spell's real school, or {@code null} when no record existed
     * @param requiresLearning the live learning requirement
     */
    public record LiveSpell(boolean registered, boolean enabled, int maxLevel, List<String> rarityByLevel,
                            @Nullable ResourceLocation school, boolean requiresLearning, int minLevel) {
        public LiveSpell(boolean registered, boolean enabled, int maxLevel, List<String> rarityByLevel) {
            this(registered, enabled, maxLevel, rarityByLevel, null, false, 1);
        }

        public LiveSpell(boolean registered, boolean enabled, int maxLevel, List<String> rarityByLevel,
                         @Nullable ResourceLocation school, boolean requiresLearning) {
            this(registered, enabled, maxLevel, rarityByLevel, school, requiresLearning, 1);
        }

        /** @return the live rarity name for {@code level}, or {@code null} when not recorded */
        public @Nullable String rarity(int level) {
            // Level 1 maps to index 0. Level 0 or below, or a level past the list, gives null.
            int index = level - 1;
            return index >= 0 && index < rarityByLevel.size() ? rarityByLevel.get(index) : null;
        }

        /** @return the spell's real school, or {@code null} when no live record existed */
        public @Nullable ResourceLocation school() {
            return school;
        }
    }

    /** The resolution hook; {@code present} is false when Iron's Spells is absent. */
    public interface LiveIrons {
        boolean present();

        /** @return the live record, or {@code null} when none is known */
        @Nullable LiveSpell spell(ResourceLocation spellId, int level);

        /** Whether Iron's config is stable; defaults to {@code true}. */
        default boolean configReady() {
            return true;
        }
    }

    /** Server settings synchronised to clients. */
    public record Settings(boolean glyphsEnabled, boolean pressEnabled, String manaBonusPolicy,
                           int maxImportedEffects, int maxForeignEmissions, int maxActiveSessions,
                           int pressSourceCapacity) {
        /** Used for snapshots that carry no synchronised server settings. */
        public static final Settings DEFAULTS =
                new Settings(true, true, "per_spell", 4, 16, 8, 4000);
    }

    private GlyphBehaviorSnapshot(int generation, String catalogHash, Settings settings,
                                  Map<ResourceLocation, VariantBehavior> variants,
                                  Map<ResourceLocation, Boolean> selfOnly,
                                  Map<ResourceLocation, SpellFacts> spells,
                                  List<String> mappingErrors,
                                  Map<ResourceLocation, String> mappingWinners,
                                  boolean ironsConfigPending) {
        this(generation, catalogHash, settings, variants, selfOnly, spells, mappingErrors,
                mappingWinners, ironsConfigPending, null);
    }

    private GlyphBehaviorSnapshot(int generation, String catalogHash, Settings settings,
                                  Map<ResourceLocation, VariantBehavior> variants,
                                  Map<ResourceLocation, Boolean> selfOnly,
                                  Map<ResourceLocation, SpellFacts> spells,
                                  List<String> mappingErrors,
                                  Map<ResourceLocation, String> mappingWinners,
                                  boolean ironsConfigPending,
                                  @Nullable String serverDigest) {
        this.generation = generation;
        this.catalogHash = catalogHash;
        this.settings = settings;
        // The maps are wrapped as read-only views, not copied. Every caller here passes a freshly
        // built map it does not keep.
        this.variants = Collections.unmodifiableMap(variants);
        this.selfOnly = Collections.unmodifiableMap(selfOnly);
        this.spells = Collections.unmodifiableMap(spells);
        this.mappingErrors = List.copyOf(mappingErrors);
        this.mappingWinners = Collections.unmodifiableMap(mappingWinners);
        this.ironsConfigPending = ironsConfigPending;
        // The digest is computed last because computeDigest reads every field assigned above. A
        // digest received from the server replaces it, so the two sides compare the same value.
        this.digest = serverDigest != null ? serverDigest : computeDigest();
    }

    /**
     * The pre-sync state: every variant {@code not_synced}, with catalog spell facts.
     *
     * <p>The instance is built once per catalog and cached by its hash.
     */
    public static GlyphBehaviorSnapshot unsynced(ImportedGlyphCatalog catalog) {
        // Read once into a local so that the hash check and the return use the same instance.
        GlyphBehaviorSnapshot cached = unsyncedCache;
        if (cached != null && cached.catalogHash.equals(catalog.hash())) {
            return cached;
        }
        Map<ResourceLocation, VariantBehavior> variants = new LinkedHashMap<>();
        Map<ResourceLocation, SpellFacts> spells = new LinkedHashMap<>();
        for (ImportedGlyphKey key : catalog.keys()) {
            CatalogEntry entry = catalog.entry(key.ironSpellId());
            variants.put(key.partId(), VariantBehavior.defaults(Dormancy.NOT_SYNCED, entry.defaultTierFor(key.baseLevel())));
        }
        for (CatalogEntry entry : catalog.entries()) {
            spells.put(entry.spellId(), new SpellFacts(entry.minLevel(), entry.maxLevel(), entry.school(), entry.requiresLearning()));
        }
        GlyphBehaviorSnapshot built = new GlyphBehaviorSnapshot(0, catalog.hash(), Settings.DEFAULTS,
                variants, Map.of(), spells, List.of(), Map.of(), false);
        unsyncedCache = built;
        return built;
    }

    /** The full resolution against the mappings and the live Iron's records. */
    public static GlyphBehaviorSnapshot build(int generation, ImportedGlyphCatalog catalog,
                                              GlyphMappings.Result mappings, Settings settings,
                                              LiveIrons live) {
        // When Iron's is present but its config is not yet stable, the spell facts are pinned to
        // the shipped catalog.
        boolean pending = live.present() && !live.configReady();
        Map<ResourceLocation, VariantBehavior> variants = new LinkedHashMap<>();
        Map<ResourceLocation, Boolean> selfOnly = new LinkedHashMap<>();
        Map<ResourceLocation, SpellFacts> spells = new LinkedHashMap<>();
        for (CatalogEntry entry : catalog.entries()) {
            GlyphMappings.SpellMapping mapping = mappings.mappings().get(entry.spellId());
            // A self-only rule is recorded only when the adapter is not already the self adapter.
            if (mapping != null && mapping.selfOnly()
                    && !entry.adapter().toString().equals("ars_n_spells:self")) {
                selfOnly.put(entry.spellId(), true);
            }
            // The live record is requested at registeredMax, one lookup per spell rather than per
            // level.
            LiveSpell liveSpell = live.present() ? live.spell(entry.spellId(), entry.registeredMax()) : null;
            if (pending) {
                // Ranges, school and enabled state are pinned to shipped; only "registered" stays
                // live. Rarities follow the shipped curve.
                List<String> fromOne = new ArrayList<>(entry.registeredMax());
                for (int level = 1; level <= entry.registeredMax(); level++) {
                    // Levels below the catalog minimum borrow the minimum level's rarity. With
                    // minLevel 3, levels 1 and 2 take level 3's rarity.
                    fromOne.add(entry.rarityFor(Math.max(level, entry.minLevel())));
                }
                liveSpell = new LiveSpell(liveSpell != null && liveSpell.registered(),
                        entry.enabledByDefault(), entry.maxLevel(), fromOne, entry.school(),
                        entry.requiresLearning(), entry.minLevel());
            }
            // The live school and learning requirement apply only when a live school is known.
            ResourceLocation school = liveSpell != null && liveSpell.school() != null ? liveSpell.school() : entry.school();
            // Live min and max replace the catalog's only for a registered spell. School and
            // learning switch only when a live school is known.
            spells.put(entry.spellId(), new SpellFacts(
                    liveSpell != null && liveSpell.registered() ? liveSpell.minLevel() : entry.minLevel(),
                    liveSpell != null && liveSpell.registered() ? liveSpell.maxLevel() : entry.maxLevel(),
                    school, liveSpell != null && liveSpell.school() != null
                            ? liveSpell.requiresLearning() : entry.requiresLearning()));
            // Only levels from the catalog minimum to registeredMax get a variant. Any other key
            // misses the map, and variant() reports it as UNSUPPORTED at tier 3.
            for (int level = entry.minLevel(); level <= entry.registeredMax(); level++) {
                ImportedGlyphKey key = new ImportedGlyphKey(entry.spellId(), level);
                Dormancy dormancy = dormancy(entry, level, mapping, mappings, settings, live, liveSpell, school);
                int tier = defaultTier(entry, level, liveSpell);
                VariantBehavior base = tierTerms(dormancy, tier, mappings);
                GlyphMappings.LevelOverride defaults = mapping == null ? GlyphMappings.LevelOverride.NONE : mapping.defaults();
                GlyphMappings.LevelOverride specific = mapping == null ? GlyphMappings.LevelOverride.NONE
                        : mapping.levels().getOrDefault(level, GlyphMappings.LevelOverride.NONE);
                // The tier comes from the level override first, then the default override, then
                // the rarity or catalog tier. Terms are recomputed for that tier. For example, a
                // base tier of 1 with defaults.tier 3 takes tier-3 terms for every field that no
                // override sets.
                int effectiveTier = first(specific.tier(), defaults.tier(), base.tier());
                VariantBehavior byTier = tierTerms(dormancy, effectiveTier, mappings);
                variants.put(key.partId(), new VariantBehavior(dormancy, effectiveTier,
                        first(specific.catalystCount(), defaults.catalystCount(), byTier.pressGems()),
                        first(specific.sourceCost(), defaults.sourceCost(), byTier.pressSource()),
                        first(specific.durationTicks(), defaults.durationTicks(), byTier.pressTicks()),
                        firstString(specific.catalystTag(), defaults.catalystTag(), byTier.catalyst())));
            }
        }
        return new GlyphBehaviorSnapshot(generation, catalog.hash(), settings, variants, selfOnly,
                spells, mappings.errors(), mappings.winners(), pending);
    }

    /** Tier-default cost terms, replaced by the mappings' override for that tier when present. */
    static VariantBehavior tierTerms(Dormancy dormancy, int tier, GlyphMappings.Result mappings) {
        VariantBehavior shipped = VariantBehavior.defaults(dormancy, tier);
        // The override table is keyed by the tier that defaults() produced, not by the raw
        // argument.
        GlyphMappings.TierTerms override = mappings.tiers().get(shipped.tier());
        return override == null ? shipped : new VariantBehavior(dormancy, shipped.tier(),
                override.catalystCount(), override.sourceCost(), override.durationTicks(),
                override.catalystTag());
    }

    private static Dormancy dormancy(CatalogEntry entry, int level, @Nullable GlyphMappings.SpellMapping mapping,
                                     GlyphMappings.Result mappings, Settings settings,
                                     LiveIrons live, @Nullable LiveSpell liveSpell,
                                     ResourceLocation school) {
        if (entry.retired()) {
            // A retired entry that comes from a retained/ catalog counts as a missing package, not
            // a retirement.
            return entry.sourceCatalog().startsWith("retained/") ? Dormancy.PACKAGE_MISSING : Dormancy.RETIRED;
        }
        if (!entry.supported()) {
            return Dormancy.UNSUPPORTED;
        }
        if (!entry.executable()) {
            return Dormancy.ADAPTER_TOO_NEW;
        }
        if (!settings.glyphsEnabled()) {
            return Dormancy.FEATURE_DISABLED;
        }
        if (!live.present()) {
            return Dormancy.IRONS_ABSENT;
        }
        if (liveSpell == null || !liveSpell.registered()) {
            return Dormancy.SPELL_NOT_REGISTERED;
        }
        if (!liveSpell.enabled()) {
            return Dormancy.SPELL_DISABLED_BY_IRONS;
        }
        // The maximum is tested before the minimum, so a range where max is below min reports
        // LEVEL_ABOVE_SERVER_MAX.
        if (level > liveSpell.maxLevel()) {
            return Dormancy.LEVEL_ABOVE_SERVER_MAX;
        }
        if (level < liveSpell.minLevel()) {
            return Dormancy.LEVEL_BELOW_SERVER_MIN;
        }
        // Fail closed: failed mappings and policy refusals apply before any per-spell enabled flag.
        if (mappings.failedClosed().contains(entry.spellId())) {
            return Dormancy.DISABLED_BY_PACK;
        }
        if (mappings.policy().refusal(entry.spellId(), school) != null) {
            return Dormancy.DISABLED_BY_PACK;
        }
        if (mapping != null) {
            // Precedence runs as follows. A spell-wide enabled:false always wins. A level's own
            // enabled value comes next. Only when the level sets no value does the default
            // override decide. So a level with enabled:true escapes a default of false.
            if (Boolean.FALSE.equals(mapping.enabled())) {
                return Dormancy.DISABLED_BY_PACK;
            }
            GlyphMappings.LevelOverride specific = mapping.levels().get(level);
            if (specific != null && Boolean.FALSE.equals(specific.enabled())) {
                return Dormancy.DISABLED_BY_PACK;
            }
            if (specific == null || specific.enabled() == null) {
                if (Boolean.FALSE.equals(mapping.defaults().enabled())) {
                    return Dormancy.DISABLED_BY_PACK;
                }
            }
        }
        return Dormancy.AVAILABLE;
    }

    /** Maps the live rarity name to a tier, falling back to the catalog's curve. */
    private static int defaultTier(CatalogEntry entry, int level, @Nullable LiveSpell liveSpell) {
        String rarity = liveSpell == null ? null : liveSpell.rarity(level);
        if (rarity == null) {
            return entry.defaultTierFor(level);
        }
        // Any rarity name other than these three, including higher ones, maps to tier 3.
        return switch (rarity) {
            case "COMMON" -> 1;
            case "UNCOMMON", "RARE" -> 2;
            default -> 3;
        };
    }

    private static int first(@Nullable Integer preferred, @Nullable Integer secondary, int fallback) {
        return preferred != null ? preferred : (secondary != null ? secondary : fallback);
    }

    private static String firstString(@Nullable String preferred, @Nullable String secondary, String fallback) {
        return preferred != null ? preferred : (secondary != null ? secondary : fallback);
    }

    private String computeDigest() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The digest covers the catalog hash, settings, variants, self-only spells and spell
            // facts, using their toString forms. Generation, mapping errors, winners and the
            // pending flag are not part of it. Iteration order feeds the hash, so the
            // insertion-ordered maps must be filled in the same order.
            md.update((catalogHash + "|" + settings + "\n").getBytes(StandardCharsets.UTF_8));
            for (var e : variants.entrySet()) {
                md.update((e.getKey() + "=" + e.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
            }
            for (var e : selfOnly.entrySet()) {
                md.update(("self:" + e.getKey() + "\n").getBytes(StandardCharsets.UTF_8));
            }
            for (var e : spells.entrySet()) {
                md.update(("spell:" + e.getKey() + "=" + e.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(impossible);
        }
    }

    public int generation() { return generation; }

    public String digest() { return digest; }

    public String catalogHash() { return catalogHash; }

    public Settings settings() { return settings; }

    /** True when Iron's is present but its config is not yet stable. */
    public boolean ironsConfigPending() { return ironsConfigPending; }

    public VariantBehavior variant(ImportedGlyphKey key) {
        VariantBehavior value = variants.get(key.partId());
        // Unknown keys resolve to UNSUPPORTED at tier 3 rather than null.
        return value != null ? value : VariantBehavior.defaults(Dormancy.UNSUPPORTED, 3);
    }

    /** @return the resolved spell facts, or {@code null} when the snapshot knows no such spell */
    public @Nullable SpellFacts spell(ResourceLocation spellId) {
        return spells.get(spellId);
    }

    /** The effective maximum level for {@code entry}; catalog maximum when the spell is unresolved. */
    public int liveMax(CatalogEntry entry) {
        SpellFacts facts = spells.get(entry.spellId());
        return facts == null ? entry.maxLevel() : facts.liveMax();
    }

    /** All resolved facts, keyed by Iron's spell id. */
    public Map<ResourceLocation, SpellFacts> spells() { return spells; }

    public boolean selfOnly(ResourceLocation spellId) {
        return selfOnly.getOrDefault(spellId, false);
    }

    public List<String> mappingErrors() { return mappingErrors; }

    public Map<ResourceLocation, String> mappingWinners() { return mappingWinners; }

    public int variantCount() { return variants.size(); }

    /**
     * Encode this snapshot: header and settings, then the catalyst table, one terms row per
     * catalog variant, the self-only spells, the school table and one facts row per catalog entry.
     */
    public void write(FriendlyByteBuf buf, ImportedGlyphCatalog catalog) {
        buf.writeVarInt(generation);
        // A SHA-256 hex digest is exactly 64 characters, the limit used for both strings.
        buf.writeUtf(catalogHash, 64);
        buf.writeUtf(digest, 64);
        buf.writeBoolean(settings.glyphsEnabled());
        buf.writeBoolean(settings.pressEnabled());
        buf.writeUtf(settings.manaBonusPolicy(), 32);
        buf.writeVarInt(settings.maxImportedEffects());
        buf.writeVarInt(settings.maxForeignEmissions());
        buf.writeVarInt(settings.maxActiveSessions());
        buf.writeVarInt(settings.pressSourceCapacity());
        // Tags are kept in first-seen catalog order, and each row refers to a tag by its position.
        List<String> catalysts = new ArrayList<>();
        List<ImportedGlyphKey> keys = catalog.keys();
        for (ImportedGlyphKey key : keys) {
            String tag = variant(key).catalyst();
            if (!catalysts.contains(tag)) {
                catalysts.add(tag);
            }
        }
        buf.writeVarInt(catalysts.size());
        catalysts.forEach(tag -> buf.writeUtf(tag, 256));
        buf.writeVarInt(keys.size());
        for (ImportedGlyphKey key : keys) {
            VariantBehavior v = variant(key);
            // Tier and gems travel as single bytes. The reader accepts tier 1 to 3 and gems 0 to
            // 127.
            buf.writeByte(v.dormancy().ordinal());
            buf.writeByte(v.tier());
            buf.writeByte(v.pressGems());
            buf.writeVarInt(v.pressSource());
            buf.writeVarInt(v.pressTicks());
            // The index is always found, because the table was built from the same variant()
            // calls.
            buf.writeVarInt(catalysts.indexOf(v.catalyst()));
        }
        buf.writeVarInt(selfOnly.size());
        // Only the keys are sent, since every stored value is true.
        selfOnly.keySet().forEach(buf::writeResourceLocation);
        // Spell facts travel like the variant table: schools are written once and referenced by index.
        List<CatalogEntry> entries = catalog.entries();
        List<String> schools = new ArrayList<>();
        for (CatalogEntry entry : entries) {
            SpellFacts facts = spells.get(entry.spellId());
            // A spell missing from the snapshot uses the catalog school. The facts row below uses
            // the same fallback, so indexOf always finds it.
            String school = (facts == null ? entry.school() : facts.school()).toString();
            if (!schools.contains(school)) {
                schools.add(school);
            }
        }
        buf.writeVarInt(schools.size());
        schools.forEach(school -> buf.writeUtf(school, 256));
        buf.writeVarInt(entries.size());
        for (CatalogEntry entry : entries) {
            SpellFacts facts = spells.get(entry.spellId());
            if (facts == null) {
                facts = new SpellFacts(entry.minLevel(), entry.maxLevel(), entry.school(),
                        entry.requiresLearning());
            }
            // Clamped to the ranges read() enforces: a minimum of at least 1 and a maximum of at
            // least 0. A maximum below the minimum is still refused there.
            buf.writeVarInt(Math.max(1, facts.liveMin()));
            buf.writeVarInt(Math.max(0, facts.liveMax()));
            buf.writeVarInt(schools.indexOf(facts.school().toString()));
            buf.writeBoolean(facts.requiresLearning());
        }
    }

    /** Decode and validate; malformed data throws {@link IllegalArgumentException}. */
    public static GlyphBehaviorSnapshot read(FriendlyByteBuf buf, ImportedGlyphCatalog catalog) {
        int generation = buf.readVarInt();
        String hash = buf.readUtf(64);
        // The server's digest is kept as sent rather than recomputed.
        String serverDigest = buf.readUtf(64);
        // On a hash mismatch the result has empty tables and default settings. Every variant()
        // call then reports UNSUPPORTED.
        if (!hash.equals(catalog.hash())) {
            // Catalog hash mismatch: skip the remaining payload and keep no per-variant tables.
            buf.skipBytes(buf.readableBytes());
            return new GlyphBehaviorSnapshot(generation, hash, Settings.DEFAULTS, Map.of(), Map.of(),
                    Map.of(), List.of(), Map.of(), false, serverDigest);
        }
        // Java evaluates arguments left to right, so these reads run in exactly the order write()
        // emits the settings fields.
        Settings settings = new Settings(buf.readBoolean(), buf.readBoolean(), buf.readUtf(32),
                nonNegative(buf.readVarInt(), "max imported effects"),
                nonNegative(buf.readVarInt(), "max foreign emissions"),
                nonNegative(buf.readVarInt(), "max active sessions"),
                nonNegative(buf.readVarInt(), "press source capacity"));
        List<ImportedGlyphKey> keys = catalog.keys();
        int catalystCount = buf.readVarInt();
        // Each variant adds at most one distinct tag, so the table can never outnumber the keys.
        // The floor of 1 tolerates a catalog with no keys.
        if (catalystCount < 0 || catalystCount > Math.max(1, keys.size())) {
            throw new IllegalArgumentException("catalyst table too large: " + catalystCount);
        }
        List<String> catalysts = new ArrayList<>();
        for (int i = 0; i < catalystCount; i++) {
            catalysts.add(buf.readUtf(256));
        }
        int count = buf.readVarInt();
        // One terms row per cataloged variant, in catalog order; any other count refuses the payload.
        if (count != keys.size()) {
            throw new IllegalArgumentException("variant table lists " + count
                    + " variants; the catalog has " + keys.size());
        }
        Map<ResourceLocation, VariantBehavior> variants = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            // readByte is signed, so a written ordinal above 127 reads back negative and is
            // refused here.
            int ordinal = buf.readByte();
            if (ordinal < 0 || ordinal >= Dormancy.values().length) {
                throw new IllegalArgumentException("dormancy out of range: " + ordinal);
            }
            Dormancy dormancy = Dormancy.byOrdinal(ordinal);
            int tier = buf.readByte();
            int gems = buf.readByte();
            int source = nonNegative(buf.readVarInt(), "press source");
            int ticks = nonNegative(buf.readVarInt(), "press ticks");
            int catalyst = buf.readVarInt();
            if (tier < 1 || tier > 3 || gems < 0) {
                throw new IllegalArgumentException("variant terms out of range: tier " + tier + ", gems " + gems);
            }
            if (catalyst < 0 || catalyst >= catalysts.size()) {
                throw new IllegalArgumentException("catalyst index out of range: " + catalyst);
            }
            variants.put(keys.get(i).partId(), new VariantBehavior(dormancy, tier, gems, source,
                    ticks, catalysts.get(catalyst)));
        }
        int selfCount = buf.readVarInt();
        if (selfCount < 0 || selfCount > catalog.entries().size()) {
            throw new IllegalArgumentException("self-only table too large: " + selfCount);
        }
        Map<ResourceLocation, Boolean> selfOnly = new LinkedHashMap<>();
        for (int i = 0; i < selfCount; i++) {
            ResourceLocation spell = buf.readResourceLocation();
            // put returns the previous value, so a repeated spell is detected here as well as an
            // unknown one.
            if (catalog.entry(spell) == null || selfOnly.put(spell, true) != null) {
                throw new IllegalArgumentException("self-only rule for an unknown or repeated spell: " + spell);
            }
        }
        int schoolCount = buf.readVarInt();
        // Each catalog entry adds at most one school, so the count is bounded by the entries. The
        // floor of 1 allows an empty catalog.
        if (schoolCount < 0 || schoolCount > Math.max(1, catalog.entries().size())) {
            throw new IllegalArgumentException("school table too large: " + schoolCount);
        }
        List<ResourceLocation> schools = new ArrayList<>();
        for (int i = 0; i < schoolCount; i++) {
            schools.add(ResourceLocation.parse(buf.readUtf(256)));
        }
        int spellCount = buf.readVarInt();
        List<CatalogEntry> entries = catalog.entries();
        if (spellCount != entries.size()) {
            throw new IllegalArgumentException("spell table does not match the catalog");
        }
        Map<ResourceLocation, SpellFacts> spells = new LinkedHashMap<>();
        for (CatalogEntry entry : entries) {
            int min = positive(buf.readVarInt(), "live minimum");
            int max = nonNegative(buf.readVarInt(), "live maximum");
            int school = buf.readVarInt();
            boolean learning = buf.readBoolean();
            if (school < 0 || school >= schools.size()) {
                throw new IllegalArgumentException("school index out of range");
            }
            if (max < min) {
                throw new IllegalArgumentException("live maximum " + max + " is below minimum " + min);
            }
            spells.put(entry.spellId(), new SpellFacts(min, max, schools.get(school), learning));
        }
        // Mapping errors and winners do not travel, and the pending flag is always false on the
        // receiving side.
        return new GlyphBehaviorSnapshot(generation, hash, settings, variants, selfOnly, spells,
                List.of(), Map.of(), false, serverDigest);
    }

    private static int nonNegative(int value, String what) {
        if (value < 0) {
            throw new IllegalArgumentException(what + " out of range: " + value);
        }
        return value;
    }

    private static int positive(int value, String what) {
        if (value < 1) {
            throw new IllegalArgumentException(what + " out of range: " + value);
        }
        return value;
    }

    /**
     * The glyph press catalyst tag plus every catalyst tag this snapshot's variants reference.
     *
     * <p>Cached per snapshot instance.
     */
    public Set<String> catalystTags() {
        // Two threads may both compute the set, but they produce equal results, so the race is
        // harmless.
        Set<String> tags = catalystTags;
        if (tags == null) {
            Set<String> collected = new TreeSet<>();
            collected.add("ars_n_spells:glyph_press_catalysts");
            for (VariantBehavior variant : variants.values()) {
                collected.add(variant.catalyst());
            }
            // Set.copyOf does not keep the TreeSet's sorted order, so iteration order is
            // unspecified.
            tags = catalystTags = Set.copyOf(collected);
        }
        return tags;
    }

    /** Counts of each dormancy state. */
    public Map<Dormancy, Integer> dormancyCounts() {
        // Only states that occur get a key, in order of first occurrence.
        Map<Dormancy, Integer> counts = new LinkedHashMap<>();
        for (VariantBehavior v : variants.values()) {
            counts.merge(v.dormancy(), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * A read-only view over the variant map.
     */
    public Set<ResourceLocation> variantIds() { return variants.keySet(); }
}
