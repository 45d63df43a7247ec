/*
 * Builds the spellmaker's chat components for a stored school choice. The name method tries the
 * live Irons adapter first, then the built-in icon translation keys, and finally the raw key. The
 * glyph-school list joins the names of every school in the analysis's glyph profile. The status
 * line normalizes the stored value and picks a message from SpellSchoolChoice's verdict.
 */
package com.selradex.arsnspells.spell;

import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.compat.IronsSchoolAttributes;
import com.selradex.arsnspells.util.SchoolKeys;
import com.selradex.arsnspells.util.SpellAnalysis;
import com.selradex.arsnspells.util.SpellSchoolId;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Display names for an equipped-school choice, and the spellmaker's status preview.
 */
public final class SpellSchoolNames {
    private SpellSchoolNames() {
    }

    /** A school's display name, or the automatic label when no school is given. */
    public static MutableComponent name(@Nullable String schoolKey) {
        if (schoolKey == null || schoolKey.isEmpty()) {
            return Component.m_237115_("ars_n_spells.school.automatic");
        }
        // Registered names are looked up only while Irons is loaded, so without it the lookup
        // falls through to the built-in keys.
        if (IronsCompat.isLoaded()) {
            MutableComponent registered = IronsSchoolAttributes.displayName(schoolKey);
            if (registered != null) {
                return registered;
            }
        }
        SpellSchoolId builtin = SchoolKeys.builtin(schoolKey);
        // When the built-in lookup gives the generic school, no icon translation is used and the
        // key is shown as literal text.
        if (!builtin.isGeneric()) {
            return Component.m_237115_("icon.ars_n_spells.school." + builtin.id());
        }
        return Component.m_237113_(schoolKey);
    }

    /** The glyph profile's schools by name, comma-separated. */
    public static MutableComponent glyphSchools(SpellAnalysis.Result analysis) {
        // A null analysis is treated like an empty profile, so it yields the none label.
        List<String> keys = analysis == null
                ? List.of() : analysis.glyphProfile().allSchoolKeys();
        if (keys.isEmpty()) {
            return Component.m_237115_("ars_n_spells.school.none");
        }
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < keys.size(); i++) {
            // The separator goes before every name but the first, so three keys give "A, B, C".
            if (i > 0) {
                out.m_130946_(", ");
            }
            out.m_7220_(name(keys.get(i)));
        }
        return out;
    }

    /** Status line for a stored school choice. */
    public static MutableComponent describe(@Nullable String stored,
            SpellAnalysis.Result analysis) {
        String key = SpellSchoolChoice.normalize(stored);
        if (key.isEmpty()) {
            return Component.m_237110_("ars_n_spells.school.describe.automatic",
                    glyphSchools(analysis));
        }
        // Verdicts that leave the explicit choice unused also show the glyph schools the cast
        // falls back to.
        return switch (SpellSchoolChoice.check(key)) {
            case ACCEPTED, AUTOMATIC -> Component.m_237110_(
                    "ars_n_spells.school.describe.explicit", name(key));
            case DISABLED -> Component.m_237110_(
                    "ars_n_spells.school.describe.disabled", name(key), glyphSchools(analysis));
            case MALFORMED, NOT_INSTALLED -> Component.m_237110_(
                    "ars_n_spells.school.describe.unavailable", name(key), glyphSchools(analysis));
        };
    }
}
