package com.selradex.arsnspells.glyph;

import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * How a glyph gets to its target, and which delivery forms each family accepts.
 */
public enum GlyphFamily {
    /** Accepts only the self form. */
    CASTER(Set.of(GlyphFamily.Forms.SELF)),
    /**
     * Every family but CASTER accepts all four forms.
     */
    AIMED(Set.of(GlyphFamily.Forms.SELF, GlyphFamily.Forms.TOUCH,
            GlyphFamily.Forms.PROJECTILE, GlyphFamily.Forms.UNDERFOOT)),
    PROJECTILE(Set.of(GlyphFamily.Forms.SELF, GlyphFamily.Forms.TOUCH,
            GlyphFamily.Forms.PROJECTILE, GlyphFamily.Forms.UNDERFOOT)),
    MOVEMENT(Set.of(GlyphFamily.Forms.SELF, GlyphFamily.Forms.TOUCH,
            GlyphFamily.Forms.PROJECTILE, GlyphFamily.Forms.UNDERFOOT)),
    SUMMON(Set.of(GlyphFamily.Forms.SELF, GlyphFamily.Forms.TOUCH,
            GlyphFamily.Forms.PROJECTILE, GlyphFamily.Forms.UNDERFOOT));

    /** Ids of the Ars Nouveau delivery forms. */
    public static final class Forms {
        public static final ResourceLocation SELF = new ResourceLocation("ars_nouveau", "glyph_self");
        public static final ResourceLocation TOUCH = new ResourceLocation("ars_nouveau", "glyph_touch");
        public static final ResourceLocation PROJECTILE = new ResourceLocation("ars_nouveau", "glyph_projectile");
        public static final ResourceLocation UNDERFOOT = new ResourceLocation("ars_nouveau", "glyph_underfoot");

        private Forms() {
        }
    }

    private final Set<ResourceLocation> forms;

    /** The version of the adapter contract this build implements. */
    public static final int ADAPTER_VERSION = 1;

    GlyphFamily(Set<ResourceLocation> forms) {
        this.forms = forms;
    }

    /** Whether a form is one this family accepts. */
    public boolean supportsForm(ResourceLocation formId) {
        // A null form is never supported.
        return formId != null && forms.contains(formId);
    }

    public Set<ResourceLocation> forms() {
        return forms;
    }

    /** Whether this build understands records written at a given contract version. */
    public static boolean supportsAdapterVersion(int version) {
        // Only an exact match is accepted; records from any other version are rejected.
        return version == ADAPTER_VERSION;
    }

    /** The persisted identity of this family. */
    public String adapterId() {
        // Locale.ROOT keeps the id independent of the default locale, e.g. AIMED gives
        // "ars_n_spells:aimed", which fromAdapterId maps back.
        return "ars_n_spells:" + name().toLowerCase(Locale.ROOT);
    }

    public static GlyphFamily fromAdapterId(String adapterId) {
        // Ids without the prefix are rejected here; an unknown name after the prefix makes valueOf
        // throw IllegalArgumentException too.
        if (adapterId == null || !adapterId.startsWith("ars_n_spells:")) {
            throw new IllegalArgumentException("Unknown adapter " + adapterId);
        }
        // valueOf throws for anything outside the enum.
        return GlyphFamily.valueOf(adapterId.substring("ars_n_spells:".length()).toUpperCase(Locale.ROOT));
    }
}
