package com.selradex.arsnspells.glyph.behavior;

import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The server's current relationship with Iron's scaling table, applied over the
 * registration-time catalog. It carries its own digest, separate from the
 * catalog's identity digest.
 */
public final class GlyphLiveSnapshot {
    /**
     * The cap on how many spells a live snapshot may list.
     */
    public static final int MAX_SPELLS = 1_024;

    /** The most distinct rarities a snapshot's rarity table may carry. */
    static final int MAX_RARITIES = 32;

    /**
     * Insertion order is part of the digest. Every builder fills it in catalog.spells() order, and
     * read() keeps the wire order, which is the sender's.
     */
    private final Map<ResourceLocation, LiveSpellFacts> facts;
    private final Readiness readiness;
    private final String catalogDigest;
    private final String digest;
    /** Whether this server runs the feature; the client cannot read the server's config. */
    private final boolean glyphsEnabled;
    /** {@code true} only for a snapshot decoded from the wire. */
    private final boolean received;

    public enum Readiness {
        /** Iron's facts gathered with its config loaded. */
        READY,
        /** Iron is present but its config is not yet loaded; catalog values apply. */
        PENDING,
        /** This client has had no snapshot yet. */
        NOT_SYNCED,
        /** Iron is not present; every value is the registration-time one. */
        ABSENT
    }

    /** The one seam to Iron, injectable so a snapshot can be built without Iron. */
    public interface LiveIrons {
        /** Whether Iron is loaded. */
        boolean present();

        /**
         * Iron's live facts for {@code spell}, or {@code null} if no such spell is
         * registered.
         *
         * @param registeredMaxLevel the highest catalogued level of this spell.
         */
        LiveSpellFacts facts(ResourceLocation spell, int registeredMaxLevel);
    }

    private GlyphLiveSnapshot(Map<ResourceLocation, LiveSpellFacts> facts,
            Readiness readiness, String catalogDigest, @Nullable String digest) {
        // Snapshots built locally are enabled and not received.
        this(facts, readiness, catalogDigest, digest, true, false);
    }

    private GlyphLiveSnapshot(Map<ResourceLocation, LiveSpellFacts> facts,
            Readiness readiness, String catalogDigest, @Nullable String digest,
            boolean glyphsEnabled, boolean received) {
        // The caller's map is wrapped, not copied. Every caller here passes a map it has just
        // built and does not touch afterwards.
        this.facts = Collections.unmodifiableMap(facts);
        this.readiness = readiness;
        this.catalogDigest = catalogDigest;
        this.glyphsEnabled = glyphsEnabled;
        this.received = received;
        // The digest is computed last because it reads every other field. Every call in this file
        // passes null, so the digest is always recomputed.
        this.digest = digest != null ? digest : computeDigest();
    }

    /** The same snapshot with a different enable bit; the digest is recomputed. */
    public GlyphLiveSnapshot withGlyphsEnabled(boolean enabled) {
        // An unchanged bit returns this same instance, so the digest is unchanged too.
        return enabled == this.glyphsEnabled ? this
                : new GlyphLiveSnapshot(new java.util.LinkedHashMap<>(facts), readiness, catalogDigest,
                        null, enabled, received);
    }

    public boolean glyphsEnabled() {
        return glyphsEnabled;
    }

    /** True once decoded from the wire. */
    public boolean received() {
        return received;
    }

    /** Every spell at its catalogued values, with the given readiness. */
    public static GlyphLiveSnapshot defaults(ImportedGlyphCatalog catalog, Readiness readiness) {
        java.util.LinkedHashMap<ResourceLocation, LiveSpellFacts> facts = new java.util.LinkedHashMap<>();
        for (ResourceLocation spell : catalog.spells()) {
            facts.put(spell, catalogFacts(catalog.levelsOf(spell)));
        }
        return new GlyphLiveSnapshot(facts, readiness, catalog.identityDigest(), null);
    }

    /**
     * Builds the snapshot from Iron's facts. While Iron's config is not ready,
     * every spell keeps its catalogued values (only whether Iron registers it is
     * taken from Iron) and the readiness is {@code PENDING}.
     */
    public static GlyphLiveSnapshot build(ImportedGlyphCatalog catalog, LiveIrons iron, boolean configReady) {
        // Without Iron the result is ABSENT defaults, whatever configReady says.
        if (!iron.present()) {
            return defaults(catalog, Readiness.ABSENT);
        }

        java.util.LinkedHashMap<ResourceLocation, LiveSpellFacts> facts = new java.util.LinkedHashMap<>();
        for (ResourceLocation spell : catalog.spells()) {
            java.util.List<ImportedGlyphDefinition> levels = catalog.levelsOf(spell);
            // The last catalogued level is taken as the highest; with no levels the maximum is 0.
            int registeredMax = levels.isEmpty() ? 0 : levels.get(levels.size() - 1).level();
            LiveSpellFacts answered = iron.facts(spell, registeredMax);
            if (!configReady) {
                // Not loaded yet: keep the catalogued values, not Iron's.
                LiveSpellFacts base = catalogFacts(levels);
                // While the config is not ready, only the registered bit comes from Iron, and a
                // null answer means unregistered. In that case answered is never null, so
                // missing() below only applies when the config is ready.
                answered = new LiveSpellFacts(answered != null && answered.registered(), base.enabled(),
                        base.minLevel(), base.maxLevel(), base.school(), base.requiresLearning(), base.rarities());
            }
            // A spell Iron does not report is marked missing.
            facts.put(spell, answered != null ? answered
                    : LiveSpellFacts.missing(levels.isEmpty() ? spell : levels.get(0).school()));
        }
        return new GlyphLiveSnapshot(facts, configReady ? Readiness.READY : Readiness.PENDING,
                catalog.identityDigest(), null);
    }

    /**
     * The unscaled facts of a spell's catalogued levels. Levels below the first
     * catalogued one take its rarity.
     */
    private static LiveSpellFacts catalogFacts(java.util.List<ImportedGlyphDefinition> levels) {
        if (levels.isEmpty()) {
            // With no catalogued levels the spell has no rarities and an empty level range.
            return LiveSpellFacts.missing(new ResourceLocation("irons_spellbooks", "none"));
        }
        ImportedGlyphDefinition first = levels.get(0);
        // Example: levels 3, 4 and 5 with minLevel 3. Levels 1 and 2 get level 3's rarity, giving
        // 5 entries, so index 0 is level 1.
        java.util.List<String> rarities = new java.util.ArrayList<>(levels.size() + first.minLevel() - 1);
        for (int level = 1; level < first.minLevel(); level++) {
            rarities.add(first.defaultRarity());
        }
        for (ImportedGlyphDefinition level : levels) {
            rarities.add(level.defaultRarity());
        }
        return new LiveSpellFacts(true, first.enabledByDefault(), first.minLevel(), first.maxLevel(),
                first.school(), first.requiresLearning(), rarities);
    }

    @Nullable
    public LiveSpellFacts facts(ResourceLocation spell) {
        return facts.get(spell);
    }

    public Map<ResourceLocation, LiveSpellFacts> all() {
        return facts;
    }

    public Readiness readiness() {
        return readiness;
    }

    public boolean authoritative() {
        // Only READY counts: PENDING, NOT_SYNCED and ABSENT all carry catalogued values.
        return readiness == Readiness.READY;
    }

    public String catalogDigest() {
        return catalogDigest;
    }

    public String digest() {
        return digest;
    }

    private String computeDigest() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The received bit is left out, so a decoded snapshot reproduces the sender's digest.
            // Changing this header or LiveSpellFacts' text form changes every digest, and both
            // sides must agree on it.
            sha.update(("ans-iron-live/v2|" + catalogDigest + "|" + readiness + "|glyphs="
                    + glyphsEnabled + "\n").getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<ResourceLocation, LiveSpellFacts> entry : facts.entrySet()) {
                sha.update((entry.getKey() + "=" + entry.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return java.util.HexFormat.of().formatHex(sha.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    // School ids and rarity keys ship once each in tables and are referenced by
    // index. The digest is computed over the expanded form and re-checked after
    // decoding, so an index error fails verification.

    public void write(FriendlyByteBuf buffer) {
        // Write order must match read() exactly: catalog digest, digest, readiness, enable bit,
        // school table, rarity table, count, then entries.
        buffer.m_130072_(catalogDigest, 64);
        // The content digest is carried so the receiver can verify what it decoded.
        buffer.m_130072_(digest, 64);
        // The ordinal goes on the wire while the digest uses the name, so reordering Readiness
        // changes both.
        buffer.writeByte(readiness.ordinal());
        buffer.writeBoolean(glyphsEnabled);

        // The tables are kept in first-seen order. Every index written below comes from these same
        // facts, so it is never -1.
        java.util.List<String> schools = new java.util.ArrayList<>();
        java.util.List<String> rarities = new java.util.ArrayList<>();
        for (LiveSpellFacts fact : facts.values()) {
            String school = fact.school().toString();
            if (!schools.contains(school)) {
                schools.add(school);
            }
            for (String rarity : fact.rarities()) {
                if (!rarities.contains(rarity)) {
                    rarities.add(rarity);
                }
            }
        }
        // These are the same bounds read() enforces, so an oversized snapshot fails here rather
        // than on the receiving side.
        if (schools.size() > Math.max(1, facts.size()) || rarities.size() > MAX_RARITIES) {
            throw new IllegalStateException("live snapshot tables exceed their bounds: "
                    + schools.size() + " schools, " + rarities.size() + " rarities");
        }
        writeTable(buffer, schools);
        writeTable(buffer, rarities);
        buffer.m_130130_(facts.size());
        for (Map.Entry<ResourceLocation, LiveSpellFacts> entry : facts.entrySet()) {
            LiveSpellFacts fact = entry.getValue();
            buffer.m_130085_(entry.getKey());
            // Flag bits: registered, enabled, requires learning. Unknown bits fail the decode.
            buffer.writeByte((fact.registered() ? 0b001 : 0)
                    | (fact.enabled() ? 0b010 : 0)
                    | (fact.requiresLearning() ? 0b100 : 0));
            // Max comes before min here, and read() follows the same order.
            buffer.m_130130_(fact.maxLevel());
            buffer.m_130130_(fact.minLevel());
            buffer.m_130130_(schools.indexOf(fact.school().toString()));
            buffer.m_130130_(fact.rarities().size());
            for (String rarity : fact.rarities()) {
                // The index fits in one byte because the table holds at most MAX_RARITIES entries.
                buffer.writeByte(rarities.indexOf(rarity));
            }
        }
    }

    private static void writeTable(FriendlyByteBuf buffer, java.util.List<String> table) {
        buffer.m_130130_(table.size());
        table.forEach(entry -> buffer.m_130072_(entry, 256));
    }

    private static java.util.List<String> readTable(FriendlyByteBuf buffer, int max) {
        int size = buffer.m_130242_();
        if (size < 0 || size > max) {
            throw new IllegalArgumentException("live snapshot table too large: " + size
                    + " (at most " + max + ")");
        }
        java.util.List<String> table = new java.util.ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            table.add(buffer.m_130136_(256));
        }
        return table;
    }

    /**
     * Reads, validates, and re-derives the digest. The catalog is the client's
     * own: every spell must be one it registered, and none may be omitted.
     */
    public static GlyphLiveSnapshot read(FriendlyByteBuf buffer, ImportedGlyphCatalog catalog) {
        String catalogDigest = buffer.m_130136_(64);
        String digest = buffer.m_130136_(64);
        // The value is 0 to 255 and is checked against the enum size before use.
        int readinessOrdinal = buffer.readUnsignedByte();
        Readiness[] states = Readiness.values();
        if (readinessOrdinal >= states.length) {
            throw new IllegalArgumentException("live snapshot readiness out of range: " + readinessOrdinal);
        }
        boolean glyphsEnabled = buffer.readBoolean();

        // A snapshot for another catalog is rejected before its tables are read.
        if (!catalogDigest.equals(catalog.identityDigest())) {
            throw new IllegalArgumentException("live snapshot is for catalog "
                    + catalogDigest.substring(0, Math.min(16, catalogDigest.length()))
                    + ", this client has " + catalog.identityDigest().substring(0, 16));
        }

        java.util.List<String> schools = readTable(buffer, Math.max(1, catalog.spells().size()));
        java.util.List<String> rarities = readTable(buffer, MAX_RARITIES);

        int count = buffer.m_130242_();
        // An exact count plus the duplicate check below means every catalogued spell appears
        // exactly once.
        if (count != catalog.spells().size()) {
            throw new IllegalArgumentException("live snapshot lists " + count
                    + " spells; the catalog has " + catalog.spells().size());
        }

        java.util.LinkedHashMap<ResourceLocation, LiveSpellFacts> facts = new java.util.LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            ResourceLocation spell = buffer.m_130281_();
            java.util.List<ImportedGlyphDefinition> levels = catalog.levelsOf(spell);
            if (levels.isEmpty()) {
                throw new IllegalArgumentException("live snapshot names uncatalogued spell " + spell);
            }
            int flags = buffer.readUnsignedByte();
            int maxLevel = buffer.m_130242_();
            int minLevel = buffer.m_130242_();
            int schoolIndex = buffer.m_130242_();
            int rarityCount = buffer.m_130242_();
            // Out-of-range entries are rejected before anything is allocated for them.
            int registeredMax = levels.get(levels.size() - 1).level();
            // This is checked before the list is allocated. With levels 3 to 5, registeredMax is
            // 5, the same count catalogFacts produces. missing() (min 1, max 0) passes.
            if (maxLevel < 0 || minLevel < 1 || minLevel > 99 || schoolIndex < 0 || schoolIndex >= schools.size() || rarityCount < 0 || rarityCount > registeredMax) {
                throw new IllegalArgumentException("live snapshot entry for "
                        + spell + " is out of range");
            }
            java.util.List<String> entryRarities = new java.util.ArrayList<>(rarityCount);
            for (int j = 0; j < rarityCount; j++) {
                int index = buffer.readUnsignedByte();
                if (index >= rarities.size()) {
                    throw new IllegalArgumentException("live snapshot rarity index out of range");
                }
                entryRarities.add(rarities.get(index));
            }
            ResourceLocation schoolId = ResourceLocation.m_135820_(schools.get(schoolIndex));
            if (schoolId == null) {
                throw new IllegalArgumentException("live snapshot school is not an id");
            }
            // This is checked only after the whole entry has been read.
            if ((flags & ~0b111) != 0) {
                throw new IllegalArgumentException("live snapshot flags out of range for " + spell + ": " + flags);
            }
            // A non-null previous value means the same spell came twice.
            if (facts.put(spell, new LiveSpellFacts((flags & 0b001) != 0, (flags & 0b010) != 0,
                    minLevel, maxLevel, schoolId, (flags & 0b100) != 0, entryRarities)) != null) {
                throw new IllegalArgumentException("live snapshot lists " + spell + " twice");
            }
        }

        GlyphLiveSnapshot decoded = new GlyphLiveSnapshot(facts, states[readinessOrdinal], catalogDigest, null, glyphsEnabled, true);
        // Any wrong index, field or order changes the recomputed digest, so it fails here.
        if (!decoded.digest().equals(digest)) {
            throw new IllegalArgumentException("live snapshot content does not reproduce its digest "
                    + digest.substring(0, Math.min(12, digest.length())));
        }
        return decoded;
    }

    /** A snapshot that is exactly the supplied facts. */
    public static GlyphLiveSnapshot of(ImportedGlyphCatalog catalog, Readiness readiness,
            java.util.function.Function<ResourceLocation, LiveSpellFacts> facts) {
        java.util.LinkedHashMap<ResourceLocation, LiveSpellFacts> map = new java.util.LinkedHashMap<>();
        for (ResourceLocation spell : catalog.spells()) {
            map.put(spell, facts.apply(spell));
        }
        return new GlyphLiveSnapshot(map, readiness, catalog.identityDigest(), null);
    }
}
