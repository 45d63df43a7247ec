package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridges;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphLiveSnapshot;
import com.selradex.arsnspells.glyph.behavior.LiveSpellFacts;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;

import net.minecraft.network.chat.Component;

/**
 * Whether a glyph can be used at all, read from the behavior snapshot.
 *
 * <p>Before a snapshot arrives, whether glyphs are enabled comes from the
 * local config.
 */
public final class GlyphAvailability {

    private GlyphAvailability() {}

    /** Why a glyph cannot be cast. */
    public enum Reason {
        AVAILABLE(null),
        /** The server owner's switch is off. Config: {@code ironGlyphsEnabled}. */
        DISABLED_BY_SERVER("message.ars_n_spells.glyph.dormant.server_disabled"),
        IRONS_ABSENT("message.ars_n_spells.glyph.dormant.irons_absent"),
        SPELL_MISSING("message.ars_n_spells.glyph.dormant.spell_missing"),
        /** The spell is registered but is not enabled upstream. */
        DISABLED_UPSTREAM("message.ars_n_spells.glyph.dormant.upstream_disabled"),
        LEVEL_UNSUPPORTED("message.ars_n_spells.glyph.dormant.level_unsupported"),
        LEVEL_BELOW_MINIMUM("message.ars_n_spells.glyph.dormant.level_below_minimum"),
        ADAPTER_TOO_NEW("message.ars_n_spells.glyph.dormant.adapter_too_new"),
        DISABLED_BY_DATAPACK("message.ars_n_spells.glyph.dormant.datapack_disabled"),
        /** The server has not been heard from yet. */
        NOT_SYNCED("message.ars_n_spells.glyph.dormant.not_synced"),
        RETIRED("message.ars_n_spells.glyph.dormant.retired"),
        /** A retired definition whose source was retained. */
        PACKAGE_MISSING("message.ars_n_spells.glyph.dormant.package_missing"),
        UNSUPPORTED("message.ars_n_spells.glyph.dormant.unsupported");

        private final String key;

        Reason(String key) {
            this.key = key;
        }

        /** Translation key for dormant state, or {@code null} when available. */
        public String key() {
            return key;
        }
    }

    /** The result of one availability judgement. */
    public record Status(Reason reason, boolean provisional, int liveMax) {
        /** Whether the glyph may be cast at all. */
        public boolean available() {
            return reason == Reason.AVAILABLE;
        }

        /** The line a player is shown for this state. Nothing when there is nothing to say. */
        public Component message(ImportedGlyphDefinition definition) {
            if (available()) {
                // An available glyph yields an empty component rather than null.
                return Component.m_237119_();
            }
            String name = definition.spellName() + " " + definition.levelNumeral();
            return switch (reason) {
                case LEVEL_UNSUPPORTED, LEVEL_BELOW_MINIMUM ->
                        Component.m_237110_(reason.key(), name, liveMax);
                case ADAPTER_TOO_NEW -> Component.m_237110_(reason.key(),
                        name, definition.adapterVersion(), 1);
                default -> Component.m_237110_(reason.key(), name);
            };
        }
    }

    /** The authoritative judgement, read from the bridge's snapshot. */
    public static Status status(ImportedGlyphDefinition definition) {
        GlyphLiveSnapshot live = GlyphBehavior.live();
        // Once a snapshot has been received, its switch overrides local config even when the two
        // disagree.
        boolean enabled = live.received() ? live.glyphsEnabled() : AnsConfig.ironGlyphsEnabled();
        return decide(definition, enabled, IronGlyphBridges.get().present(), live, GlyphMappingSnapshot.current());
    }

    /** The judgement with every input named, so the ladder is testable with no mod in sight. */
    public static Status decide(ImportedGlyphDefinition definition, boolean glyphsEnabled,
            boolean ironsPresent, GlyphLiveSnapshot live,
            GlyphMappingSnapshot mappings) {
        // The first question is always the owner's switch.
        if (!glyphsEnabled) {
            return new Status(Reason.DISABLED_BY_SERVER, false, 0);
        }
        // The standing of the definition comes before the presence of the mod.
        if (definition.retired()) {
            // A retired definition from a retained source reports its package as missing.
            return new Status(definition.source().startsWith("retained/")
                    ? Reason.PACKAGE_MISSING : Reason.RETIRED, false, 0);
        }
        // Unsupported is reported before not-executable; both precede any check of the mod or
        // server.
        if (!definition.supported()) {
            return new Status(Reason.UNSUPPORTED, false, 0);
        }
        if (!definition.executable()) {
            return new Status(Reason.ADAPTER_TOO_NEW, false, 0);
        }

        if (!ironsPresent) {
            return new Status(Reason.IRONS_ABSENT, false, 0);
        }
        // Everything above this point is definite; NOT_SYNCED is the first status that can be
        // provisional.
        if (live.readiness() == GlyphLiveSnapshot.Readiness.NOT_SYNCED) {
            return new Status(Reason.NOT_SYNCED, true, 0);
        }

        // Every status from here on is provisional unless readiness is READY.
        boolean provisional = live.readiness() != GlyphLiveSnapshot.Readiness.READY;
        LiveSpellFacts facts = live.facts(definition.spell());
        // When the live snapshot has no entry for this spell, facts derived from the definition
        // are used instead.
        if (facts == null) {
            facts = GlyphBehavior.facts(definition);
        }
        if (!facts.registered()) {
            return new Status(Reason.SPELL_MISSING, provisional, 0);
        }
        if (!facts.enabled()) {
            return new Status(Reason.DISABLED_UPSTREAM, provisional, facts.maxLevel());
        }
        if (definition.level() > facts.maxLevel()) {
            return new Status(Reason.LEVEL_UNSUPPORTED, provisional, facts.maxLevel());
        }
        // Unlike the other statuses, the number carried here is the minimum level, so the message
        // shows the floor.
        if (definition.level() < facts.minLevel()) {
            return new Status(Reason.LEVEL_BELOW_MINIMUM, provisional, facts.minLevel());
        }

        // The datapack check comes last, so a missing, disabled or out-of-range spell reports that
        // reason rather than the datapack's.
        if (!mappings.allows(definition, facts.school())) {
            return new Status(Reason.DISABLED_BY_DATAPACK, provisional, facts.maxLevel());
        }
        return new Status(Reason.AVAILABLE, provisional, facts.maxLevel());
    }

    /** Tier for dormant-glyph styling: common 1, uncommon/rare 2, anything else 3. Datapack overrides win. */
    public static int tier(ImportedGlyphDefinition definition) {
        Integer override = GlyphMappingSnapshot.current().tierOverride(definition);
        // An override is returned as is, without being limited to 1 through 3.
        if (override != null) {
            return override;
        }
        String rarity = GlyphBehavior.facts(definition).rarity(definition.level());
        // With no rarity for this level, the definition's own tier is used.
        return rarity == null ? definition.defaultTier() : tierOfRarity(rarity);
    }

    /** Maps rarity names onto the three-tier visual band; unknown rarities take the highest tier. */
    public static int tierOfRarity(String name) {
        // Matching is exact and case-sensitive: "common" falls to tier 3.
        return switch (name) {
            case "COMMON" -> 1;
            case "UNCOMMON", "RARE" -> 2;
            default -> 3;
        };
    }
}
