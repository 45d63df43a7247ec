/*
 * Carries the server's imported-glyph mapping view to a player, stamped with a publication number.
 * On the sending side, toBytes writes the publication, the tier press terms, each spell's mapping
 * and level overrides, five id lists, the digest and the generation. On the receiving side, the
 * buffer constructor runs decode, which caps the payload size and reads the same fields in the
 * same order through read and its helpers. Any bad count, range, flag, unknown spell or leftover
 * byte yields a packet with a null view and the reason in rejection. handle passes either kind to
 * GlyphClientSync.acceptMapping.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.client.GlyphClientSync;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server -> player replication of the imported-glyph mapping view. Decoding is bounded, and a refused
 * view travels as an empty view with its diagnostic rather than as a partially trusted one.
 */
public record GlyphMappingSyncPacket(long publication, @Nullable GlyphMappingSnapshot.ClientView view,
        String rejection) {
    /**
     * Upper limit for the spell count and for each of the five id lists.
     */
    private static final int MAX_ENTRIES = 1 << 12;
    /**
     * Highest level a per-level override may name; levels run from 1 to this value.
     */
    private static final int MAX_LEVELS = 99;
    /** Fixed upper bound on the readable payload before any decoding. */
    static final int MAX_PAYLOAD_BYTES = 1 << 20;

    public GlyphMappingSyncPacket(long publication, GlyphMappingSnapshot.ClientView view) {
        this(publication, view, "");
    }

    public GlyphMappingSyncPacket(FriendlyByteBuf buffer) {
        this(decode(buffer));
    }

    private GlyphMappingSyncPacket(GlyphMappingSyncPacket decoded) {
        this(decoded.publication, decoded.view, decoded.rejection);
    }

    /**
     * Publication is read first, then the view; every failure becomes a refused packet whose
     * publication stays -1 if it was never read.
     */
    private static GlyphMappingSyncPacket decode(FriendlyByteBuf buffer) {
        long surviving = -1L;
        try {
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
                return reject(buffer, surviving, "larger than " + MAX_PAYLOAD_BYTES + " bytes: "
                        + buffer.readableBytes());
            }
            surviving = buffer.m_130258_();
            GlyphMappingSnapshot.ClientView view = read(buffer);
            // Trailing bytes mean the writer and reader disagree on layout, so the view is refused
            // rather than kept.
            if (buffer.readableBytes() != 0) {
                return reject(buffer, surviving, buffer.readableBytes() + " unread bytes");
            }
            return new GlyphMappingSyncPacket(surviving, view, "");
        } catch (RuntimeException malformed) {
            return reject(buffer, surviving, malformed.toString());
        }
    }

    private static GlyphMappingSyncPacket reject(FriendlyByteBuf buffer, long publication, String why) {
        if (buffer.readableBytes() > 0) {
            buffer.skipBytes(buffer.readableBytes());
        }
        return new GlyphMappingSyncPacket(publication, null, why);
    }

    private static GlyphMappingSnapshot.ClientView read(FriendlyByteBuf buffer) {
        // At most three tier entries, each keyed by a tier from 1 to 3 and followed by its press
        // terms.
        int tierCount = bounded(buffer.m_130242_(), 3);
        Map<Integer, GlyphMappingSnapshot.PressTerms> tiers = new TreeMap<>();
        for (int i = 0; i < tierCount; i++) {
            int tier = buffer.m_130242_();
            if (tier < 1 || tier > 3) {
                throw new IllegalArgumentException("Imported-glyph press tier out of range: " + tier);
            }
            tiers.put(tier, readTerms(buffer));
        }

        int spellCount = bounded(buffer.m_130242_(), MAX_ENTRIES);
        Map<ResourceLocation, GlyphMappingSnapshot.ClientSpell> spells = new TreeMap<>();
        // Only spells the client's own catalog imported are accepted, and each only once.
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
        for (int i = 0; i < spellCount; i++) {
            ResourceLocation spell = buffer.m_130281_();
            // A repeated or unknown id refuses the whole view, not just that entry.
            if (spells.containsKey(spell) || catalog.levelsOf(spell).isEmpty()) {
                throw new IllegalArgumentException("Imported-glyph view repeats or does not know spell "
                        + spell);
            }
            Boolean enabled = tristate(buffer.readByte());
            boolean selfOnly = buffer.readBoolean();
            GlyphMappingSnapshot.LevelOverride defaults = readOverride(buffer);
            // Per-level overrides follow the spell-wide defaults. For example, a count of 2 reads
            // two level-and-override pairs, such as level 3 and level 7.
            int levelCount = bounded(buffer.m_130242_(), MAX_LEVELS);
            Map<Integer, GlyphMappingSnapshot.LevelOverride> levels = new TreeMap<>();
            for (int j = 0; j < levelCount; j++) {
                int level = buffer.m_130242_();
                if (level < 1 || level > MAX_LEVELS) {
                    throw new IllegalArgumentException("Imported-glyph level out of range: " + level);
                }
                levels.put(level, readOverride(buffer));
            }
            spells.put(spell, new GlyphMappingSnapshot.ClientSpell(enabled, selfOnly, defaults, levels));
        }
        // The five id lists come in a fixed order that toBytes repeats: allowed spells, denied
        // spells, allowed schools, denied schools, then failed-closed ids.
        List<ResourceLocation> allowSpells = ids(buffer);
        List<ResourceLocation> denySpells = ids(buffer);
        List<ResourceLocation> allowSchools = ids(buffer);
        List<ResourceLocation> denySchools = ids(buffer);
        List<ResourceLocation> failed = ids(buffer);
        // The digest string, capped at 64 characters, and the generation are read last, matching
        // the end of toBytes.
        return new GlyphMappingSnapshot.ClientView(tiers, spells, allowSpells, denySpells, allowSchools,
                denySchools, failed, buffer.m_130136_(64), buffer.m_130242_());
    }

    /** A three-state flag out of its byte; anything outside the three states is refused outright. */
    private static Boolean tristate(byte value) {
        return switch (value) {
            case 0 -> Boolean.FALSE;
            case 1 -> Boolean.TRUE;
            case 2 -> null;
            default -> throw new IllegalArgumentException("Imported-glyph flag out of range: " + value);
        };
    }

    private static byte tristate(Boolean value) {
        // Inverse of the byte reader above: null writes 2, true writes 1, false writes 0.
        return (byte) (value == null ? 2 : value ? 1 : 0);
    }

    /**
     * Press terms are source cost, duration in ticks, catalyst tag and catalyst count, in the
     * order writeTerms emits them.
     */
    private static GlyphMappingSnapshot.PressTerms readTerms(FriendlyByteBuf buffer) {
        return new GlyphMappingSnapshot.PressTerms(buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130281_(), buffer.m_130242_());
    }

    private static void writeTerms(FriendlyByteBuf buffer, GlyphMappingSnapshot.PressTerms terms) {
        buffer.m_130130_(terms.sourceCost());
        buffer.m_130130_(terms.durationTicks());
        buffer.m_130085_(terms.catalystTag());
        buffer.m_130130_(terms.catalystCount());
    }

    private static GlyphMappingSnapshot.LevelOverride readOverride(FriendlyByteBuf buffer) {
        // Each optional field has one presence bit, low bit first: 1 enabled, 2 tier, 4 source
        // cost, 8 duration, 16 catalyst tag, 32 catalyst count. For example, 5 (0b000101) reads
        // the enabled boolean and then the source cost, leaving the other four null.
        int present = buffer.readUnsignedByte();
        // Any bit above the six known ones, such as 64, refuses the payload instead of being
        // ignored.
        if ((present & ~0b111111) != 0) {
            throw new IllegalArgumentException("Imported-glyph override flags out of range: " + present);
        }
        Boolean enabled = (present & 1) != 0 ? buffer.readBoolean() : null;
        Integer tier = (present & 2) != 0 ? buffer.m_130242_() : null;
        Integer source = (present & 4) != 0 ? buffer.m_130242_() : null;
        Integer ticks = (present & 8) != 0 ? buffer.m_130242_() : null;
        ResourceLocation tag = (present & 16) != 0 ? buffer.m_130281_() : null;
        Integer count = (present & 32) != 0 ? buffer.m_130242_() : null;
        return new GlyphMappingSnapshot.LevelOverride(enabled, tier, source, ticks, tag, count);
    }

    private static void writeOverride(FriendlyByteBuf buffer, GlyphMappingSnapshot.LevelOverride o) {
        // Builds the same presence mask the reader expects, so only non-null fields are written
        // and they follow in bit order.
        int present = (o.enabled() != null ? 1 : 0) | (o.tier() != null ? 2 : 0)
                | (o.sourceCost() != null ? 4 : 0) | (o.durationTicks() != null ? 8 : 0)
                | (o.catalystTag() != null ? 16 : 0) | (o.catalystCount() != null ? 32 : 0);
        buffer.writeByte(present);
        if (o.enabled() != null) {
            buffer.writeBoolean(o.enabled());
        }
        if (o.tier() != null) {
            buffer.m_130130_(o.tier());
        }
        if (o.sourceCost() != null) {
            buffer.m_130130_(o.sourceCost());
        }
        if (o.durationTicks() != null) {
            buffer.m_130130_(o.durationTicks());
        }
        if (o.catalystTag() != null) {
            buffer.m_130085_(o.catalystTag());
        }
        if (o.catalystCount() != null) {
            buffer.m_130130_(o.catalystCount());
        }
    }

    private static List<ResourceLocation> ids(FriendlyByteBuf buffer) {
        // The count is checked before the list is sized, so a huge or negative count throws
        // instead of allocating.
        int count = bounded(buffer.m_130242_(), MAX_ENTRIES);
        List<ResourceLocation> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ids.add(buffer.m_130281_());
        }
        return ids;
    }

    private static int bounded(int count, int max) {
        // Negative counts are refused too, so every bounded count lies in 0..max.
        if (count < 0 || count > max) {
            throw new IllegalArgumentException("Imported-glyph view exceeds its bound: " + count);
        }
        return count;
    }

    /**
     * Writes in exactly the order read consumes; changing one side alone makes the client's decode
     * fail or find leftover bytes and refuse the view.
     */
    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130103_(publication);
        if (view == null) {
            throw new IllegalStateException("a refused view is never sent");
        }
        buffer.m_130130_(view.tiers().size());
        view.tiers().forEach((tier, terms) -> {
            buffer.m_130130_(tier);
            writeTerms(buffer, terms);
        });
        buffer.m_130130_(view.spells().size());
        view.spells().forEach((spell, mapping) -> {
            buffer.m_130085_(spell);
            buffer.writeByte(tristate(mapping.enabled()));
            buffer.writeBoolean(mapping.selfOnly());
            writeOverride(buffer, mapping.defaults());
            buffer.m_130130_(mapping.levels().size());
            mapping.levels().forEach((level, override) -> {
                buffer.m_130130_(level);
                writeOverride(buffer, override);
            });
        });
        // Each list is written as its size followed by its ids, in the order read expects.
        for (List<ResourceLocation> list : List.of(view.allowSpells(), view.denySpells(),
                view.allowSchools(), view.denySchools(), view.failedClosed())) {
            buffer.m_130130_(list.size());
            list.forEach(buffer::m_130085_);
        }
        buffer.m_130072_(view.digest(), 64);
        buffer.m_130130_(view.generation());
    }

    /**
     * Refused and accepted packets alike reach GlyphClientSync.acceptMapping, queued onto the main
     * thread and run only on a client.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context == null)
            return;
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GlyphClientSync.acceptMapping(this)));
        context.setPacketHandled(true);
    }

    @Nullable
    public GlyphMappingSnapshot.ClientView view() {
        return view;
    }
}
